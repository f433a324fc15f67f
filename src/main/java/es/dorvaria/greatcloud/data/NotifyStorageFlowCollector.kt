/*
 * Forwards the storage-notification flag from every preferences snapshot; if the key was never
 * stored, true is emitted, unlike the false default used for auto-sync.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class NotifyStorageFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val notifyStorage = value[SessionStore.Keys.NOTIFY_STORAGE] ?: true
    collector.emit(notifyStorage)
  }
}
