/*
 * Describes one stored file with its URLs, hash and trash and favorite state.
 */
package es.dorvaria.greatcloud.data.api

/**
 * Timestamps stay as raw strings, and nothing here parses them.
 */
data class FileDto(
    val id: Long,
    val name: String,
    val mimeType: String?,
    val kind: String,
    val sizeBytes: Long,
    val sha256: String?,
    val clientId: String?,
    val takenAt: String?,
    val createdAt: String?,
    val url: String,
    val thumbnailUrl: String?,
    val favorite: Boolean = false,
    val trashedAt: String? = null
)
