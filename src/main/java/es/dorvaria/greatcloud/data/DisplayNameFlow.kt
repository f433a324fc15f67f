/*
 * Exposes a preferences flow as a flow of display names, wrapping the downstream collector in a
 * new DisplayNameFlowCollector on every collect call.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DisplayNameFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    upstream.collect(DisplayNameFlowCollector(collector))
  }
}
