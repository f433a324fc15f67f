/*
 * Forwards the display name from each preferences snapshot, emitting null when the key is absent
 * because no default applies.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DisplayNameFlowCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val displayName = value[SessionStore.Keys.DISPLAY_NAME]
    collector.emit(displayName)
  }
}
