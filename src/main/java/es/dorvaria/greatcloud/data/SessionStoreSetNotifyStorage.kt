/*
 * Stores the storage-notification flag, overwriting any earlier value under that key.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setNotifyStorage(preferences: MutablePreferences, enabled: Boolean) {
    preferences[SessionStore.Keys.NOTIFY_STORAGE] = enabled
}
