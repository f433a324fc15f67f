/*
 * Update check result: latest version name and code, APK link, mandatory flag, optional changelog.
 */
package es.dorvaria.greatcloud.data.api

data class VersionResponse(
    val ok: Boolean,
    val latestVersion: String,
    val latestVersionCode: Int,
    val apkUrl: String,
    val mandatory: Boolean,
    val changelog: String?,
    val updateAvailable: Boolean
)
