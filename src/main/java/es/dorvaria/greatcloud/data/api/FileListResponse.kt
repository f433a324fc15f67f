/*
 * Carries a file list, an ok flag and a separate total; files defaults to empty.
 */
package es.dorvaria.greatcloud.data.api

data class FileListResponse(val ok: Boolean, val total: Int, val files: List<FileDto> = emptyList())
