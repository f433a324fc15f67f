package es.dorvaria.greatcloud.data.api

// --- Auth ---

data class LoginRequest(val login: String, val password: String, val device: DeviceInfo? = null)
