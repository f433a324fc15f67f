package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap9(
    private val `$this$m`: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        `$this$m`.collect(SessionStoreSpecialInlinedMap9Collector(collector))
    }
}
