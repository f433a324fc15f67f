/*
 * Holds stats plus media and file lists; the defaults let an empty snapshot be built without
 * arguments.
 */
package es.dorvaria.greatcloud.data

import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.data.api.StatsDto

data class CachedSnapshot(
    val stats: StatsDto? = null,
    val media: List<FileDto> = emptyList(),
    val files: List<FileDto> = emptyList(),
)
