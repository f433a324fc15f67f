/*
 * Saves the Wi-Fi-only switch as a boolean preference, overwriting the previous setting.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.edit

suspend fun SessionStore.setWifiOnly(enabled: Boolean) {
    dataStore.edit { prefs -> prefs[SessionStore.Keys.WIFI_ONLY] = enabled }
}
