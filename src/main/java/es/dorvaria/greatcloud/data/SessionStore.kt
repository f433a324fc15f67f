/*
 * Keeps the app's login session, device identity and user settings in one Preferences DataStore
 * file that every SessionStore instance reaches through the same Context extension. Each setting
 * has a key in Keys, a flow for observers, and usually a suspend getter that reads one snapshot
 * with first() and a setter that writes inside edit. Getters return a fixed fallback when a key is
 * unset. Read-modify-write updates run inside a single edit block, so each one commits as one
 * transaction. clear() ends the session but leaves some values in place.
 */
package es.dorvaria.greatcloud.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Preferences DataStore of the app, one file for the whole process. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {

    // Looked up on every access rather than cached, yet it always resolves to the single
    // process-wide store from the top-level delegate.
    internal val dataStore: DataStore<Preferences> get() = context.dataStore

    // These strings are the names already written to disk, so renaming one leaves the stored value
    // under the old name, and reads then fall back to their defaults.
    internal object Keys {
        val TOKEN = stringPreferencesKey("token")
        val SERVER = stringPreferencesKey("server_url")
        val USERNAME = stringPreferencesKey("username")
        val DISPLAY_NAME = stringPreferencesKey("display_name")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val AUTO_SYNC = booleanPreferencesKey("auto_sync")
        val SYNC_VIDEOS = booleanPreferencesKey("sync_videos")
        val WIFI_ONLY = booleanPreferencesKey("wifi_only")
        val FOLDERS = stringSetPreferencesKey("sync_folders")
        val APP_LOCK = booleanPreferencesKey("app_lock")
        val PIN_CODE = stringPreferencesKey("pin_code")
        val OFFLINE_IDS = stringSetPreferencesKey("offline_ids")
        val SORT = stringPreferencesKey("gallery_sort")
        val ORDER = stringPreferencesKey("gallery_order")
        val FILTER = stringPreferencesKey("gallery_filter")
        val NOTIFY_BACKUP = booleanPreferencesKey("notify_backup")
        val NOTIFY_STORAGE = booleanPreferencesKey("notify_storage")
        val STORAGE_WARNED = booleanPreferencesKey("storage_warned")
    }

    /**
     * Each flow emits its key's default while the key is unset.
     */
    val tokenFlow: Flow<String?> = token
    val serverFlow: Flow<String> = ServerFlow(dataStore.data)
    val usernameFlow: Flow<String?> = UsernameFlow(dataStore.data)
    val displayNameFlow: Flow<String?> = DisplayNameFlow(dataStore.data)
    val autoSyncFlow: Flow<Boolean> = AutoSyncFlow(dataStore.data)
    val syncVideosFlow: Flow<Boolean> = SyncVideosFlow(dataStore.data)
    val wifiOnlyFlow: Flow<Boolean> = WifiOnlyFlow(dataStore.data)
    val foldersFlow: Flow<Set<String>> = FoldersFlow(dataStore.data)
    val appLockFlow: Flow<Boolean> = AppLockFlow(dataStore.data)
    val offlineIdsFlow: Flow<Set<String>> = offlineIds
    val sortFlow: Flow<String> = sort
    val orderFlow: Flow<String> = order
    val filterFlow: Flow<String> = FilterFlow(dataStore.data)
    val notifyBackupFlow: Flow<Boolean> = NotifyBackupFlow(dataStore.data)
    val notifyStorageFlow: Flow<Boolean> = NotifyStorageFlow(dataStore.data)

    // Unlike server(), this has no fallback, so null means no session has been saved.
    suspend fun token(): String? = context.dataStore.data.first()[Keys.TOKEN]
    // When no URL has been stored, the fixed default is returned but not written back.
    suspend fun server(): String =
        context.dataStore.data.first()[Keys.SERVER] ?: "https://cloud.example"

    // Generated on first use and persisted afterwards.
    suspend fun deviceId(): String {
        val prefs = context.dataStore.data.first()
        prefs[Keys.DEVICE_ID]?.let { return it }
        val newId = UUID.randomUUID().toString()
        context.dataStore.edit { it[Keys.DEVICE_ID] = newId }
        return newId
    }

    suspend fun saveSession(token: String, username: String, displayName: String?) {
        // Delegates to an overload taking the mutable preferences, so every field it sets lands in
        // one edit transaction.
        context.dataStore.edit { saveSession(it, token, username, displayName) }
    }

    suspend fun setServer(url: String) {
        context.dataStore.edit { it[Keys.SERVER] = url.trim().trimEnd('/') }
    }

    suspend fun setAutoSync(enabled: Boolean) {
        context.dataStore.edit { it[Keys.AUTO_SYNC] = enabled }
    }

    suspend fun setSyncVideos(enabled: Boolean) {
        context.dataStore.edit { it[Keys.SYNC_VIDEOS] = enabled }
    }

    suspend fun setWifiOnly(enabled: Boolean) {
        context.dataStore.edit { it[Keys.WIFI_ONLY] = enabled }
    }

    suspend fun folders(): Set<String> = context.dataStore.data.first()[Keys.FOLDERS] ?: emptySet()

    // Set semantics make adding a URI that is already present a no-op. Reading and writing inside
    // one edit keeps concurrent adds from losing each other.
    suspend fun addFolder(uri: String) {
        context.dataStore.edit {
            val current = it[Keys.FOLDERS] ?: emptySet()
            it[Keys.FOLDERS] = current + uri
        }
    }

    // Removing a URI that is absent leaves the set unchanged, and an unset key becomes an empty
    // stored set.
    suspend fun removeFolder(uri: String) {
        context.dataStore.edit {
            val current = it[Keys.FOLDERS] ?: emptySet()
            it[Keys.FOLDERS] = current - uri
        }
    }

    suspend fun appLock(): Boolean = context.dataStore.data.first()[Keys.APP_LOCK] ?: false
    suspend fun pinCode(): String? = context.dataStore.data.first()[Keys.PIN_CODE]

    // Both keys change in one transaction. A null pin deletes any stored PIN, so pinCode() then
    // returns null even if enabled is true.
    suspend fun setAppLock(enabled: Boolean, pin: String?) {
        context.dataStore.edit {
            it[Keys.APP_LOCK] = enabled
            if (pin == null) it.remove(Keys.PIN_CODE) else it[Keys.PIN_CODE] = pin
        }
    }

    suspend fun offlineIds(): Set<String> =
        context.dataStore.data.first()[Keys.OFFLINE_IDS] ?: emptySet()

    // Ids are kept as decimal strings, for example 42 becomes "42", so offlineIds() callers must
    // parse them back to Long.
    suspend fun addOffline(id: Long) {
        context.dataStore.edit {
            val current = it[Keys.OFFLINE_IDS] ?: emptySet()
            it[Keys.OFFLINE_IDS] = current + id.toString()
        }
    }

    suspend fun removeOffline(id: Long) {
        context.dataStore.edit {
            val current = it[Keys.OFFLINE_IDS] ?: emptySet()
            it[Keys.OFFLINE_IDS] = current - id.toString()
        }
    }

    // Sort field and direction are written together, so observers never see one without the other.
    suspend fun setSort(sort: String, order: String) {
        context.dataStore.edit {
            it[Keys.SORT] = sort
            it[Keys.ORDER] = order
        }
    }

    suspend fun setFilter(filter: String) {
        context.dataStore.edit { it[Keys.FILTER] = filter }
    }

    suspend fun setNotifyBackup(enabled: Boolean) {
        context.dataStore.edit { it[Keys.NOTIFY_BACKUP] = enabled }
    }

    suspend fun setNotifyStorage(enabled: Boolean) {
        context.dataStore.edit { it[Keys.NOTIFY_STORAGE] = enabled }
    }

    // Reads false until setStorageWarned stores a value. clear() leaves it untouched.
    suspend fun storageWarned(): Boolean =
        context.dataStore.data.first()[Keys.STORAGE_WARNED] ?: false

    suspend fun setStorageWarned(warned: Boolean) {
        context.dataStore.edit { it[Keys.STORAGE_WARNED] = warned }
    }

    // Removes the session and most preferences but keeps SERVER, DEVICE_ID, AUTO_SYNC,
    // NOTIFY_BACKUP, NOTIFY_STORAGE and STORAGE_WARNED. After a later login, those kept values
    // still apply.
    suspend fun clear() {
        context.dataStore.edit {
            it.remove(Keys.TOKEN)
            it.remove(Keys.USERNAME)
            it.remove(Keys.DISPLAY_NAME)
            it.remove(Keys.SYNC_VIDEOS)
            it.remove(Keys.WIFI_ONLY)
            it.remove(Keys.FOLDERS)
            it.remove(Keys.APP_LOCK)
            it.remove(Keys.PIN_CODE)
            it.remove(Keys.OFFLINE_IDS)
            it.remove(Keys.SORT)
            it.remove(Keys.ORDER)
            it.remove(Keys.FILTER)
        }
    }
}
