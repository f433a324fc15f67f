/*
 * Stores a login's token and username, with the display name only when one is given.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSession(
    preferences: MutablePreferences,
    token: String,
    username: String,
    displayName: String?,
) {
    preferences[SessionStore.Keys.TOKEN] = token
    preferences[SessionStore.Keys.USERNAME] = username
    // A null display name leaves any earlier stored name in place instead of removing it.
    if (displayName != null) preferences[SessionStore.Keys.DISPLAY_NAME] = displayName
}
