/*
 * Removes an ID from the offline set by its decimal string form; if the key was absent, an empty
 * set is stored.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun removeOffline(preferences: MutablePreferences, id: Long) {
    val current = preferences[SessionStore.Keys.OFFLINE_IDS] ?: emptySet()
    preferences[SessionStore.Keys.OFFLINE_IDS] = current - id.toString()
}
