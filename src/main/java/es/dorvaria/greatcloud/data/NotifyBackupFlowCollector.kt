/*
 * Reads the backup-notification flag from each snapshot and forwards it; a missing key defaults to
 * true, so the setting reads as on until written.
 */
package es.dorvaria.greatcloud.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class NotifyBackupFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val notifyBackup = value[SessionStore.Keys.NOTIFY_BACKUP] ?: true
    collector.emit(notifyBackup)
  }
}
