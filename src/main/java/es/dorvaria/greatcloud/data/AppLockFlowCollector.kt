/*
 * Turns each Preferences snapshot into one Boolean, emitting false when the APP_LOCK key has never
 * been written.
 */
package es.dorvaria.greatcloud.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppLockFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionStore.Keys.APP_LOCK] ?: false)
    }
}
