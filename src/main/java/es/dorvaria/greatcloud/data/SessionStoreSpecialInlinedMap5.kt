package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap5(
    private val `$this$f`: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call starts a separate collection of `$this$f`, and nothing is read before
        // that.
        `$this$f`.collect(AutoSyncFlowCollector(collector))
    }
}
