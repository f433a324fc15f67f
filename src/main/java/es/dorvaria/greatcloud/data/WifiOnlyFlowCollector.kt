/*
 * Emits the WIFI_ONLY value from each Preferences snapshot, falling back to false when the key has
 * not been written.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WifiOnlyFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionStore.Keys.WIFI_ONLY] ?: false)
    }
}
