/*
 * Pairs an ok flag with a nullable share and nullable error text.
 */
package es.dorvaria.greatcloud.data.api

data class ShareResponse(val ok: Boolean, val share: ShareDto?, val error: String?)
