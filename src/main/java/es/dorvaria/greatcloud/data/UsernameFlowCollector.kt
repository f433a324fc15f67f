/*
 * Forwards the username from each preferences snapshot unchanged, emitting null when no username
 * is stored because no default applies.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UsernameFlowCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val username = value[SessionStore.Keys.USERNAME]
    collector.emit(username)
  }
}
