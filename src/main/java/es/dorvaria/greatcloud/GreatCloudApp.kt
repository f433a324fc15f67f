/*
 * Supplies the app-wide Coil image loader, built on an OkHttp client from ApiClient that is given
 * the repository's current token.
 */
package es.dorvaria.greatcloud

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import es.dorvaria.greatcloud.data.CloudRepository
import es.dorvaria.greatcloud.data.api.ApiClient

class GreatCloudApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader {
        val repo = CloudRepository.get(this)
        val client = ApiClient.okHttp { repo.currentToken() }
        // The memory cache gets 25% of available app memory, and the disk cache is capped at 256 ×
        // 1024 × 1024 = 268,435,456 bytes under cacheDir/image_cache.
        return ImageLoader.Builder(this)
            .okHttpClient(client)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.25).build() }
            .diskCache { DiskCache.Builder().directory(cacheDir.resolve("image_cache")).maxSizeBytes(256L * 1024 * 1024).build() }
            .crossfade(true)
            .build()
    }
}
