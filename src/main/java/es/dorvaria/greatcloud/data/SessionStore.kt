package es.dorvaria.greatcloud.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SessionStore(private val context: Context) {

    /**
     * These names are the keys on disk; renaming one leaves its stored value unreadable, so it
     * reads as unset.
     */
    private object Keys {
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
     * Each flow emits null while its key is unset, so every collector chooses its own default.
     */
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[Keys.TOKEN] }
    val serverFlow: Flow<String?> = context.dataStore.data.map { it[Keys.SERVER] }
    val usernameFlow: Flow<String?> = context.dataStore.data.map { it[Keys.USERNAME] }
    val displayNameFlow: Flow<String?> = context.dataStore.data.map { it[Keys.DISPLAY_NAME] }
    val autoSyncFlow: Flow<Boolean?> = context.dataStore.data.map { it[Keys.AUTO_SYNC] }
    val syncVideosFlow: Flow<Boolean?> = context.dataStore.data.map { it[Keys.SYNC_VIDEOS] }
    val wifiOnlyFlow: Flow<Boolean?> = context.dataStore.data.map { it[Keys.WIFI_ONLY] }
    val foldersFlow: Flow<Set<String>?> = context.dataStore.data.map { it[Keys.FOLDERS] }
    val appLockFlow: Flow<Boolean?> = context.dataStore.data.map { it[Keys.APP_LOCK] }
    val offlineIdsFlow: Flow<Set<String>?> = context.dataStore.data.map { it[Keys.OFFLINE_IDS] }
    val sortFlow: Flow<String?> = context.dataStore.data.map { it[Keys.SORT] }
    val orderFlow: Flow<String?> = context.dataStore.data.map { it[Keys.ORDER] }
    val filterFlow: Flow<String?> = context.dataStore.data.map { it[Keys.FILTER] }
    val notifyBackupFlow: Flow<Boolean?> = context.dataStore.data.map { it[Keys.NOTIFY_BACKUP] }
    val notifyStorageFlow: Flow<Boolean?> = context.dataStore.data.map { it[Keys.NOTIFY_STORAGE] }

    suspend fun token(): String? = context.dataStore.data.first()[Keys.TOKEN]
    /**
     * This falls back to a fixed address while none has been set.
     */
    suspend fun server(): String =
        context.dataStore.data.first()[Keys.SERVER] ?: "https://cloud.example"

    // Generated on first use and persisted afterwards.
    suspend fun deviceId(): String {
        val prefs = context.dataStore.data.first()
        // A stored id is returned unchanged, and clear() never removes it, so the same id comes
        // back across sign-outs.
        prefs[Keys.DEVICE_ID]?.let { return it }
        val newId = UUID.randomUUID().toString()
        context.dataStore.edit { it[Keys.DEVICE_ID] = newId }
        return newId
    }

    suspend fun saveSession(token: String, username: String, displayName: String) {
        // All three fields land in one transaction, so a reader never sees a new token paired with
        // the previous user's names.
        context.dataStore.edit {
            it[Keys.TOKEN] = token
            it[Keys.USERNAME] = username
            it[Keys.DISPLAY_NAME] = displayName
        }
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

    suspend fun addFolder(uri: String) {
        context.dataStore.edit {
            // Reading inside edit makes the read and write one transaction, so concurrent adds and
            // removes are not lost. Adding a uri already present or removing an absent one leaves
            // the set unchanged.
            val current = it[Keys.FOLDERS] ?: emptySet()
            it[Keys.FOLDERS] = current + uri
        }
    }

    suspend fun removeFolder(uri: String) {
        context.dataStore.edit {
            val current = it[Keys.FOLDERS] ?: emptySet()
            it[Keys.FOLDERS] = current - uri
        }
    }

    suspend fun appLock(): Boolean = context.dataStore.data.first()[Keys.APP_LOCK] ?: false
    suspend fun pinCode(): String? = context.dataStore.data.first()[Keys.PIN_CODE]

    suspend fun setAppLock(enabled: Boolean, pin: String?) {
        context.dataStore.edit {
            it[Keys.APP_LOCK] = enabled
            // A null pin deletes any stored pin instead of keeping the old one, and both keys
            // change in the same write.
            if (pin == null) it.remove(Keys.PIN_CODE) else it[Keys.PIN_CODE] = pin
        }
    }

    suspend fun offlineIds(): Set<String> =
        context.dataStore.data.first()[Keys.OFFLINE_IDS] ?: emptySet()

    suspend fun addOffline(id: Long) {
        context.dataStore.edit {
            val current = it[Keys.OFFLINE_IDS] ?: emptySet()
            // Preference sets hold only strings, so ids are kept in decimal form, with 42 stored
            // as "42", and offlineIds returns them that way.
            it[Keys.OFFLINE_IDS] = current + id.toString()
        }
    }

    suspend fun removeOffline(id: Long) {
        context.dataStore.edit {
            val current = it[Keys.OFFLINE_IDS] ?: emptySet()
            it[Keys.OFFLINE_IDS] = current - id.toString()
        }
    }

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

    suspend fun storageWarned(): Boolean =
        context.dataStore.data.first()[Keys.STORAGE_WARNED] ?: false

    suspend fun setStorageWarned(v: Boolean) {
        context.dataStore.edit { it[Keys.STORAGE_WARNED] = v }
    }

    /**
     * The server address, device id, auto sync, both notification switches and the storage warning
     * flag are kept; everything else stored here is removed.
     */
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
