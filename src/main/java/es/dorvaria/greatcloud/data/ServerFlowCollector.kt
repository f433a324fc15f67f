/*
 * Emits the stored server value for each snapshot, falling back to a fixed built-in string when
 * none is saved, so the result is never null.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ServerFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val server = value[SessionStore.Keys.SERVER] ?: "https://files.example"
    collector.emit(server)
  }
}
