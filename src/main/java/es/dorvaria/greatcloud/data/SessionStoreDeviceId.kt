/*
 * Overwrites the stored device ID with the given string, replacing any earlier value.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun deviceId(preferences: MutablePreferences, id: String) {
    preferences[SessionStore.Keys.DEVICE_ID] = id
}
