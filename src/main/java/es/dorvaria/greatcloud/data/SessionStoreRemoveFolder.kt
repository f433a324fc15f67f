/*
 * Removes a folder URI from the stored set; if the key was absent, an empty set is written.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun removeFolder(preferences: MutablePreferences, uri: String) {
    val current = preferences[SessionStore.Keys.FOLDERS] ?: emptySet()
    preferences[SessionStore.Keys.FOLDERS] = current - uri
}
