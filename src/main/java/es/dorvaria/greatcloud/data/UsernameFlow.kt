/*
 * Maps a preferences flow to a flow of usernames, delegating each snapshot to a
 * UsernameFlowCollector created per collection.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UsernameFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    upstream.collect(UsernameFlowCollector(collector))
  }
}
