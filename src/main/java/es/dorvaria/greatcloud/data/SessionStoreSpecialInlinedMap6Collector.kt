package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap6Collector(
    private val `$this_unsafeFlow`: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing SYNC_VIDEOS key emits true, so it reads as on until false is stored.
        return `$this_unsafeFlow`.emit(value.get(SessionStore.Keys.SYNC_VIDEOS) ?: true)
    }
}
