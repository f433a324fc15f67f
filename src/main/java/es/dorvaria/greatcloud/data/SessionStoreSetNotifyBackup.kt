/*
 * Stores the backup-notification flag, overwriting any earlier value under that key.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setNotifyBackup(preferences: MutablePreferences, enabled: Boolean) {
    preferences[SessionStore.Keys.NOTIFY_BACKUP] = enabled
}
