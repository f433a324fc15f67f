/*
 * Holds a share list reply, with shares defaulting to an empty list.
 */
package es.dorvaria.greatcloud.data.api

data class ShareListResponse(val ok: Boolean, val shares: List<ShareDto> = emptyList())
