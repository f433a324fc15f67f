/*
 * Presents the storage-notification setting as a boolean flow by collecting upstream preferences
 * through a new NotifyStorageFlowCollector per collection.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class NotifyStorageFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(NotifyStorageFlowCollector(collector))
  }
}
