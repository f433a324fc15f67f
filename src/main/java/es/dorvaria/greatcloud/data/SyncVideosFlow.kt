/*
 * Exposes the SYNC_VIDEOS setting as a Boolean stream by routing every upstream Preferences value
 * through a SyncVideosFlowCollector.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncVideosFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SyncVideosFlowCollector(collector))
    }
}
