/*
 * Carries memory groups with an ok flag; the list defaults to empty when not passed.
 */
package es.dorvaria.greatcloud.data.api

data class MemoriesResponse(val ok: Boolean, val memories: List<MemoryGroupDto> = emptyList())
