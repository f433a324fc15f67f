/*
 * Presents the backup-notification setting as a boolean flow, collecting upstream preferences
 * through a fresh NotifyBackupFlowCollector each time.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class NotifyBackupFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(NotifyBackupFlowCollector(collector))
  }
}
