/*
 * Reply to setFavorite, where id and favorite are nullable and may be absent.
 */
package es.dorvaria.greatcloud.data.api

data class FavoriteResponse(val ok: Boolean, val id: Long?, val favorite: Boolean?)
