/*
 * Removes the token, username and display name, while device ID, folders and other keys stay
 * stored.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clear(preferences: MutablePreferences) {
    preferences.remove(SessionStore.Keys.TOKEN)
    preferences.remove(SessionStore.Keys.USERNAME)
    preferences.remove(SessionStore.Keys.DISPLAY_NAME)
}
