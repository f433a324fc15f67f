package es.dorvaria.greatcloud.data.api

/**
 * A null displayName is left out by Gson, like the other optional request fields.
 */
data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val displayName: String? = null,
)
