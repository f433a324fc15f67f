package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap6(
    private val `$this$m`: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each Preferences value yields one Boolean, so a change to an unrelated key re-emits the
        // same value again.
        `$this$m`.collect(SessionStoreSpecialInlinedMap6Collector(collector))
    }
}
