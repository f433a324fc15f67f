/*
 * Exposes the configured server as a string flow; every collect call wraps the downstream
 * collector in a ServerFlowCollector.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ServerFlow(private val upstream: Flow<Preferences>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(ServerFlowCollector(collector))
  }
}
