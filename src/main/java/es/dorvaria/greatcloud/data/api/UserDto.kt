/*
 * User account data: identity, optional display name, plan, byte quota and usage, admin flag.
 */
package es.dorvaria.greatcloud.data.api

data class UserDto(
    val id: Long,
    val username: String,
    val email: String,
    val displayName: String?,
    val plan: String,
    val quotaBytes: Long,
    val usedBytes: Long,
    val isAdmin: Boolean
)
