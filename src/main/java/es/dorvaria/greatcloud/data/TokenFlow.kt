package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Stored access token, or null when none is saved.
val SessionStore.token: Flow<String?>
    get() = dataStore.data.map { it[SessionStore.Keys.TOKEN] }
