/*
 * Adds a folder URI to the stored folder set; adding a URI already present changes nothing.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun addFolder(preferences: MutablePreferences, uri: String) {
    val current = preferences[SessionStore.Keys.FOLDERS] ?: emptySet()
    preferences[SessionStore.Keys.FOLDERS] = current + uri
}
