/*
 * Gson-parsed auth reply, in which token, user and error may each be absent.
 */
package es.dorvaria.greatcloud.data.api

data class AuthResponse(
    val ok: Boolean,
    val token: String?,
    val user: UserDto?,
    val error: String?,
)
