/*
 * Emits SYNC_VIDEOS for each snapshot; unlike APP_LOCK and WIFI_ONLY, a missing key defaults to
 * true rather than false.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncVideosFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionStore.Keys.SYNC_VIDEOS] ?: true)
    }
}
