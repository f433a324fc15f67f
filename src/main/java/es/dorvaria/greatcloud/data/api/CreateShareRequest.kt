/*
 * JSON body for createShare, whose optional fields stay null unless set.
 */
package es.dorvaria.greatcloud.data.api

data class CreateShareRequest(
    val fileIds: List<Long>,
    val title: String? = null,
    val password: String? = null,
    val expiresInDays: Int? = null,
)
