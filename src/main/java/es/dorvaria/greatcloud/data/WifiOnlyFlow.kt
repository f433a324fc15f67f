/*
 * Exposes the WIFI_ONLY setting as a Boolean stream: each collect subscribes upstream and hands
 * the mapping to a WifiOnlyFlowCollector.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WifiOnlyFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WifiOnlyFlowCollector(collector))
    }
}
