package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Stored offline ids, or an empty set when none are saved.
val SessionStore.offlineIds: Flow<Set<String>>
    get() = dataStore.data.map { prefs -> prefs[SessionStore.Keys.OFFLINE_IDS] ?: emptySet() }
