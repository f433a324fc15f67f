/*
 * Reply to check, where existing holds the client IDs returned by the server.
 */
package es.dorvaria.greatcloud.data.api

data class CheckResponse(val ok: Boolean, val existing: List<String> = emptyList())
