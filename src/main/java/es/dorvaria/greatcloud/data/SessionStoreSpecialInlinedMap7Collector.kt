package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap7Collector(
    private val `$this_unsafeFlow`: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing WIFI_ONLY key emits false, so it reads as off until true is stored.
        return `$this_unsafeFlow`.emit(value.get(SessionStore.Keys.WIFI_ONLY) ?: false)
    }
}
