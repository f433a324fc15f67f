package es.dorvaria.greatcloud.sync

/** Una entrada de la cola, identificada por su key. */
data class UploadTask(
    val key: String,
    val name: String,
    val sizeBytes: Long,
    val isVideo: Boolean,
    val state: UploadState = UploadState.QUEUED,
    val source: String = "auto",
    val error: String? = null,
)
