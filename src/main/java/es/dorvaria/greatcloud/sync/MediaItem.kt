package es.dorvaria.greatcloud.sync

import android.net.Uri

/** Elemento multimedia descubierto en el dispositivo, antes de subirlo. */
data class MediaItem(
    val uri: Uri,
    val clientId: String,        // clave estable del origen
    val name: String,
    val mimeType: String?,
    val size: Long,
    val dateTakenMillis: Long,   // marca temporal en milisegundos
    val isVideo: Boolean
)
