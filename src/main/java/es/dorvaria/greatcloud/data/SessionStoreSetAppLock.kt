/*
 * Stores the app-lock flag and keeps the stored PIN in step with it.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAppLock(preferences: MutablePreferences, enabled: Boolean, pin: String?) {
    preferences[SessionStore.Keys.APP_LOCK] = enabled
    // Enabling with a null or blank PIN keeps any earlier PIN, while disabling always deletes it.
    if (enabled && !pin.isNullOrBlank()) preferences[SessionStore.Keys.PIN_CODE] = pin
    if (!enabled) preferences.remove(SessionStore.Keys.PIN_CODE)
}
