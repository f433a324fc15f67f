/*
 * Emits the stored filter for each preferences snapshot; an absent key becomes an empty string, so
 * downstream never sees null.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FilterFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val filter = value[SessionStore.Keys.FILTER].orEmpty()
    collector.emit(filter)
  }
}
