package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap8Collector(
    private val `$this_unsafeFlow`: FlowCollector<Set<String>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing FOLDERS key emits an empty set, never null.
        return `$this_unsafeFlow`.emit(value.get(SessionStore.Keys.FOLDERS) ?: emptySet())
    }
}
