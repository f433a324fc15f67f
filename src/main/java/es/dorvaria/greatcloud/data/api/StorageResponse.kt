/*
 * Wraps an ok flag with storage details that may be null.
 */
package es.dorvaria.greatcloud.data.api

data class StorageResponse(val ok: Boolean, val storage: StorageDto?)
