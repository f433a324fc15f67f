/*
 * JSON body for check, sending the client IDs to look up.
 */
package es.dorvaria.greatcloud.data.api

data class CheckRequest(val clientIds: List<String>)
