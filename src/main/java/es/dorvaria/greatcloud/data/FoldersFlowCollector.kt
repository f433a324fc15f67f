/*
 * Forwards the stored FOLDERS set for each Preferences snapshot, or an empty set when the key is
 * absent, so downstream never receives null.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FoldersFlowCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionStore.Keys.FOLDERS] ?: emptySet())
    }
}
