/*
 * Maps each preferences snapshot to the auto-sync flag and forwards it downstream, treating a
 * missing key as false.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AutoSyncFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val autoSync = value[SessionStore.Keys.AUTO_SYNC] ?: false
    collector.emit(autoSync)
  }
}
