/*
 * Emits the saved sort order, or "desc" whenever none is stored.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val SessionStore.order: Flow<String>
    get() = dataStore.data.map { it[SessionStore.Keys.ORDER] ?: "desc" }
