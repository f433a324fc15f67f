/*
 * Upload result: uploaded files, skipped entries as untyped maps, and optional error text.
 */
package es.dorvaria.greatcloud.data.api

data class UploadResponse(
    val ok: Boolean,
    val uploaded: List<FileDto> = emptyList(),
    val skipped: List<Map<String, Any>> = emptyList(),
    val error: String?
)
