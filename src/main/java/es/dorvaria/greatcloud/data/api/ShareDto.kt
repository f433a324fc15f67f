package es.dorvaria.greatcloud.data.api

// --- Compartir ---

data class ShareDto(
    val id: Long,
    val token: String,
    val title: String?,
    val url: String,
    val hasPassword: Boolean,
    val expiresAt: String?,
    val expired: Boolean,
    val views: Int,
    val count: Int,
    val createdAt: String?,
    val files: List<FileDto> = emptyList()
)
