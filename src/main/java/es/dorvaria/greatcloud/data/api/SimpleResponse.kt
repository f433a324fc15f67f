/*
 * Reports success as an ok flag plus optional error text, without a payload.
 */
package es.dorvaria.greatcloud.data.api

data class SimpleResponse(val ok: Boolean, val error: String?)
