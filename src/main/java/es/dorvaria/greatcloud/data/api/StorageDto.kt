/*
 * Storage usage in bytes and readable text, with a percent. Remaining amounts and plan may be
 * null.
 */
package es.dorvaria.greatcloud.data.api

data class StorageDto(
    val usedBytes: Long,
    val quotaBytes: Long,
    val remainingBytes: Long?,
    val usedHuman: String,
    val quotaHuman: String,
    val remainingHuman: String?,
    val percent: Double,
    val plan: String?
)
