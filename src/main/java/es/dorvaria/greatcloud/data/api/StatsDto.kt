/*
 * File, photo and video counts with byte totals, readable sizes and percent.
 */
package es.dorvaria.greatcloud.data.api

data class StatsDto(val files: Int, val photos: Int, val videos: Int, val usedBytes: Long, val quotaBytes: Long, val usedHuman: String, val quotaHuman: String, val percent: Double)
