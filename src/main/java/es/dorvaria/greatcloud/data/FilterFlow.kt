/*
 * Turns a preferences flow into a filter-string flow by collecting upstream through a
 * FilterFlowCollector created per collection.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FilterFlow(private val upstream: Flow<Preferences>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(FilterFlowCollector(collector))
  }
}
