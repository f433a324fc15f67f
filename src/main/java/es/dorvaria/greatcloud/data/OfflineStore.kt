/*
 * Keeps downloaded copies of cloud files under filesDir/offline, one file per id, and records
 * pinned ids in the repository session. pin downloads and then records the id, unpin deletes and
 * then unrecords it, and usedBytes totals the folder.
 */
package es.dorvaria.greatcloud.data

import android.content.Context
import es.dorvaria.greatcloud.data.api.ApiClient
import es.dorvaria.greatcloud.data.api.FileDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File

/** Copias locales de archivos en el almacenamiento privado de la app, para usarlos sin conexión. */
object OfflineStore {
    /**
     * mkdirs runs on every access, so callers never hit a missing folder.
     */
    private fun dir(context: Context): File = File(context.filesDir, "offline").apply { mkdirs() }

    fun localFile(context: Context, id: Long): File = File(dir(context), "$id")
    /**
     * A zero-length file counts as absent, so an empty leftover yields null.
     */
    fun localPathIfExists(context: Context, id: Long): String? =
        localFile(context, id).takeIf { it.exists() && it.length() > 0 }?.absolutePath

    /** Descarga el archivo y lo marca disponible offline. */
    suspend fun pin(context: Context, file: FileDto): Boolean = withContext(Dispatchers.IO) {
        val repo = CloudRepository.get(context)
        val base = repo.baseUrl().trimEnd('/')
        // Relative paths are joined to the base after its trailing slash is trimmed, avoiding a
        // double slash.
        val url = if (file.url.startsWith("http")) file.url else "$base${file.url}"
        val client = ApiClient.okHttp { repo.currentToken() }
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val body = resp.body ?: return@withContext false
                val out = localFile(context, file.id)
                out.outputStream().use { body.byteStream().copyTo(it) }
            }
            // The id is recorded only after the bytes have been fully written.
            repo.session.addOffline(file.id)
            true
        } catch (_: Exception) {
            // Removes any partial download so that localPathIfExists does not report it.
            localFile(context, file.id).delete()
            false
        }
    }

    suspend fun unpin(context: Context, id: Long) {
        localFile(context, id).delete()
        CloudRepository.get(context).session.removeOffline(id)
    }

    fun usedBytes(context: Context): Long = dir(context).listFiles()?.sumOf { it.length() } ?: 0L
}
