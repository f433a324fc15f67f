/*
 * Emits the saved sort field, or "date" whenever none is stored.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val SessionStore.sort: Flow<String>
    get() = dataStore.data.map { it[SessionStore.Keys.SORT] ?: "date" }
