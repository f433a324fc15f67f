/*
 * Writes sort field and order in one edit, so both values change together.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.edit

suspend fun SessionStore.setSort(sort: String, order: String) {
    dataStore.edit { prefs ->
        prefs[SessionStore.Keys.SORT] = sort
        prefs[SessionStore.Keys.ORDER] = order
    }
}
