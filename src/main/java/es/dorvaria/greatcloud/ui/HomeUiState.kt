/*
 * Immutable snapshot of the home screen: stats, paged media and file lists with their loading and
 * end flags, memories, selection and listing options.
 */
package es.dorvaria.greatcloud.ui

import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.data.api.MemoryGroupDto
import es.dorvaria.greatcloud.data.api.StatsDto

/**
 * Defaults describe an idle, empty screen sorted by date in descending order with no filter.
 */
data class HomeUiState(
    val stats: StatsDto? = null,
    val media: List<FileDto> = emptyList(),
    val files: List<FileDto> = emptyList(),
    val memories: List<MemoryGroupDto> = emptyList(),
    val loading: Boolean = false,
    val loadingMoreMedia: Boolean = false,
    val loadingMoreFiles: Boolean = false,
    val mediaEnd: Boolean = false,
    val filesEnd: Boolean = false,
    val message: String? = null,
    val selectedIds: Set<Long> = emptySet(),
    val sort: String = "date",
    val order: String = "desc",
    val filter: String = "",
) {
    /**
     * Computed on each read, so selection mode ends as soon as selectedIds becomes empty.
     */
    val selectionActive: Boolean get() = selectedIds.isNotEmpty()
}
