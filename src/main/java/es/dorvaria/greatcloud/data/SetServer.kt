package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.edit

// Stores the server URL without surrounding whitespace or trailing slashes.
suspend fun SessionStore.setServer(url: String) {
    // Only trailing slashes are stripped, so " host/api// " becomes "host/api".
    dataStore.edit { prefs -> prefs[SessionStore.Keys.SERVER] = url.trim().trimEnd('/') }
}
