/*
 * Loads an image URL into a software Bitmap through Coil's shared image loader. It returns null on
 * any failure except coroutine cancellation, which is rethrown.
 */
package es.dorvaria.greatcloud.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.CancellationException

internal suspend fun loadBitmap(context: Context, imageUrl: String?): Bitmap? =
    try {
        val req =
            ImageRequest.Builder(context).data(imageUrl).allowHardware(false).build()
        val result = Coil.imageLoader(context).execute(req)
        (result as? SuccessResult)?.drawable?.toBitmap()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
