/*
 * Options for creating one share, each defaulting to null when left unset.
 */
package es.dorvaria.greatcloud.data.api

data class SingleShareRequest(
    val title: String? = null,
    val password: String? = null,
    val expiresInDays: Int? = null
)
