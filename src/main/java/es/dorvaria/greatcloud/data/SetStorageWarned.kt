/*
 * Saves the storage-warned flag as a preference, replacing any earlier value.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.edit

suspend fun SessionStore.setStorageWarned(warned: Boolean) {
    dataStore.edit { prefs -> prefs[SessionStore.Keys.STORAGE_WARNED] = warned }
}
