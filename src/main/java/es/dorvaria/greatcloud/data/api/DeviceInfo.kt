/*
 * Device descriptor in which platform defaults to "android" and the other fields are optional.
 */
package es.dorvaria.greatcloud.data.api

data class DeviceInfo(
    val deviceId: String,
    val platform: String = "android",
    val model: String? = null,
    val appVersion: String? = null,
)
