/*
 * Stores the auto-sync flag, overwriting any earlier value under that key.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAutoSync(preferences: MutablePreferences, enabled: Boolean) {
    preferences[SessionStore.Keys.AUTO_SYNC] = enabled
}
