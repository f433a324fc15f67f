/*
 * JSON body for setFavorite, carrying the boolean favorite flag.
 */
package es.dorvaria.greatcloud.data.api

data class FavoriteRequest(val favorite: Boolean)
