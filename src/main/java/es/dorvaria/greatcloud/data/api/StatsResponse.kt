/*
 * Wraps an ok flag with stats that may be null.
 */
package es.dorvaria.greatcloud.data.api

data class StatsResponse(val ok: Boolean, val stats: StatsDto?)
