/*
 * Adds an ID to the stored offline set as its decimal string, so 42 is kept as "42".
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun addOffline(preferences: MutablePreferences, id: Long) {
    val current = preferences[SessionStore.Keys.OFFLINE_IDS] ?: emptySet()
    preferences[SessionStore.Keys.OFFLINE_IDS] = current + id.toString()
}
