/*
 * Stores the filter string as given, replacing any earlier filter value.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setFilter(preferences: MutablePreferences, filter: String) {
    preferences[SessionStore.Keys.FILTER] = filter
}
