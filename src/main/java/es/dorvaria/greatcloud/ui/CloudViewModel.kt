/*
 * Holds the cloud client's screen state as StateFlows and turns UI actions into coroutines on the
 * repository, the sync scheduler and the upload center. On start it decides the login state, shows
 * the cached snapshot at once, loads the saved sort, order and filter, and then refreshes. Refresh
 * reloads stats, media, documents and memories, resets the paging offsets and saves a new
 * snapshot. The load-more functions append pages by offset and compare a version counter, so a
 * page requested before a refresh is dropped. Most actions end by refreshing or by setting a
 * one-shot message in the home state, which the UI clears with clearMessage.
 */
package es.dorvaria.greatcloud.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import es.dorvaria.greatcloud.data.CachedSnapshot
import es.dorvaria.greatcloud.data.CloudRepository
import es.dorvaria.greatcloud.data.OfflineStore
import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.data.api.ShareDto
import es.dorvaria.greatcloud.data.api.StatsDto
import es.dorvaria.greatcloud.data.api.VersionResponse
import es.dorvaria.greatcloud.sync.MediaItem
import es.dorvaria.greatcloud.sync.MediaScanner
import es.dorvaria.greatcloud.sync.SyncManager
import es.dorvaria.greatcloud.sync.UploadCenter
import es.dorvaria.greatcloud.sync.UploadState
import es.dorvaria.greatcloud.sync.UploadTask
import es.dorvaria.greatcloud.util.Notifications
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AndroidViewModel gives getApplication() for the application context, and every coroutine here
 * runs in viewModelScope. That scope uses Dispatchers.Main.immediate and is cancelled when the
 * view model is cleared.
 */
class CloudViewModel(app: Application) : AndroidViewModel(app) {

    val repo = CloudRepository.get(app)

    private val _authState = MutableStateFlow(AuthState.LOADING)
    val authState: StateFlow<AuthState> = _authState

    /**
     * Internal rather than private, so code elsewhere in the same module can read and write the
     * home state directly.
     */
    internal val _home = MutableStateFlow(HomeUiState())
    val home: StateFlow<HomeUiState> = _home

    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError

    private val _authLoading = MutableStateFlow(false)
    val authLoading: StateFlow<Boolean> = _authLoading

    /**
     * Holds a version response only when it reports an available update; null means nothing to
     * show.
     */
    private val _update = MutableStateFlow<VersionResponse?>(null)
    val update: StateFlow<VersionResponse?> = _update

    private val _trash = MutableStateFlow<List<FileDto>>(emptyList())
    val trash: StateFlow<List<FileDto>> = _trash

    private val _trashLoading = MutableStateFlow(false)
    val trashLoading: StateFlow<Boolean> = _trashLoading

    private val _shares = MutableStateFlow<List<ShareDto>>(emptyList())
    val shares: StateFlow<List<ShareDto>> = _shares

    private val _sharesLoading = MutableStateFlow(false)
    val sharesLoading: StateFlow<Boolean> = _sharesLoading

    /** Ultimo enlace recien creado, para mostrarlo / compartirlo. */
    private val _lastShare = MutableStateFlow<ShareDto?>(null)
    val lastShare: StateFlow<ShareDto?> = _lastShare

    /** Resultado del escaneo de "liberar espacio". */
    private val _freeable = MutableStateFlow<FreeableResult?>(null)
    val freeable: StateFlow<FreeableResult?> = _freeable

    private val _scanningFree = MutableStateFlow(false)
    val scanningFree: StateFlow<Boolean> = _scanningFree

    // Preferencias como Flow para la UI
    val autoSync = repo.session.autoSyncFlow
    val syncVideos = repo.session.syncVideosFlow
    val wifiOnly = repo.session.wifiOnlyFlow
    val displayName = repo.session.displayNameFlow
    val serverUrl = repo.session.serverFlow
    val appLock = repo.session.appLockFlow
    val offlineIds = repo.session.offlineIdsFlow
    val notifyBackup = repo.session.notifyBackupFlow
    val notifyStorage = repo.session.notifyStorageFlow

    /**
     * A page shorter than this marks the end of a list. For example, 45 items returned sets the
     * end flag, while exactly 60 allows another request.
     */
    private val pageSize = 60
    /**
     * These offsets count the items already loaded in each list. Refresh resets them, and each
     * loaded page advances them.
     */
    private var mediaOffset = 0
    private var filesOffset = 0
    // Sube con cada refresco: una pagina pedida antes pertenece a las listas anteriores
    private var listsVersion = 0

    // Estado actual de orden/filtro (se reaplica al refrescar)
    private var curSort = "date"
    private var curOrder = "desc"
    private var curFilter = ""   // "" todos | "favorites" | filtro del servidor

    val folders: Flow<Set<String>> = repo.session.foldersFlow

    init {
        viewModelScope.launch {
            // Settles LOGGED_IN or LOGGED_OUT before anything loads; the UI waits in LOADING until
            // then.
            _authState.value = if (repo.isLoggedIn()) AuthState.LOGGED_IN else AuthState.LOGGED_OUT
            if (_authState.value == AuthState.LOGGED_IN) {
                // Cache primero (carga instantanea, incluso sin red)
                repo.loadSnapshot()?.let { snap ->
                    _home.value = _home.value.copy(stats = snap.stats, media = snap.media, files = snap.files, loading = true)
                }
                // Saved preferences are read before the first refresh. Otherwise the request would
                // use the defaults date, desc and an empty filter.
                loadPrefsIntoState()
                refresh()
            }
        }
    }

    /**
     * Reads only the current value of each preference flow. Later changes come through
     * setSortOrder and setFilter, which update the cur fields themselves.
     */
    private suspend fun loadPrefsIntoState() {
        curSort = repo.session.sortFlow.first()
        curOrder = repo.session.orderFlow.first()
        curFilter = repo.session.filterFlow.first()
        _home.value = _home.value.copy(sort = curSort, order = curOrder, filter = curFilter)
    }

    // ---------- Auth ----------
    fun login(login: String, password: String) {
        viewModelScope.launch {
            // The old error is cleared before the request, so it is not shown while the new
            // attempt is loading.
            _authLoading.value = true; _authError.value = null
            // onSuccess and onFailure are inline on Result, which allows the suspend calls inside
            // them. They finish before authLoading is reset below. On success the order is: state,
            // auto sync, preferences, then refresh.
            repo.login(login, password)
                .onSuccess { _authState.value = AuthState.LOGGED_IN; resumeAutoSync(); loadPrefsIntoState(); refresh() }
                .onFailure { _authError.value = it.message ?: "Error al iniciar sesion" }
            _authLoading.value = false
        }
    }

    /** Crea cuenta nueva y deja sesion iniciada. Si el campo nombre queda vacio, usa el usuario. */
    fun register(username: String, email: String, password: String, displayName: String) {
        viewModelScope.launch {
            _authLoading.value = true; _authError.value = null
            // A blank display name, such as three spaces, is replaced by the username.
            repo.register(username, email, password, displayName.ifBlank { username })
                .onSuccess { _authState.value = AuthState.LOGGED_IN; resumeAutoSync(); refresh() }
                .onFailure { _authError.value = it.message ?: "Error al crear la cuenta" }
            _authLoading.value = false
        }
    }

    /** La copia automatica sobrevive al cierre de sesion: al volver a entrar se programa otra vez. */
    private suspend fun resumeAutoSync() {
        // Reschedules periodic sync only if auto sync is still enabled, using the stored
        // Wi-Fi-only setting.
        if (repo.session.autoSyncFlow.first()) SyncManager.schedulePeriodic(getApplication(), repo.session.wifiOnlyFlow.first())
    }

    fun logout() {
        viewModelScope.launch {
            // The snapshot is cleared first. Otherwise the next login's init would show this
            // account's cached lists.
            repo.clearSnapshot()
            repo.logout()
            SyncManager.cancelPeriodic(getApplication())
            // In-memory home, trash and share lists go back to empty before the state switches to
            // LOGGED_OUT.
            _home.value = HomeUiState(); _trash.value = emptyList(); _shares.value = emptyList()
            _authState.value = AuthState.LOGGED_OUT
        }
    }

    fun clearAuthError() { _authError.value = null }

    // ---------- Datos ----------
    internal fun favoriteFilter() = curFilter == "favorites"
    /**
     * Returns null for both "" and "favorites"; any other value, such as "video", is passed to the
     * server as is.
     */
    private fun serverFilter(): String? =
        if (curFilter.isNotBlank() && curFilter != "favorites") curFilter else null

    fun refresh() {
        viewModelScope.launch {
            // Raised before anything else, so any load-more coroutine still waiting on the network
            // sees a different version and drops its page.
            listsVersion++
            _home.value = _home.value.copy(loading = true)
            // A failed call (no network) keeps what is on screen, so neither the cached lists nor
            // the offline cache are emptied.
            val stats = repo.stats().getOrElse { _home.value.stats }
            val media = repo.listFiles(kind = "media", limit = pageSize, offset = 0,
                favorite = favoriteFilter(), sort = curSort, order = curOrder,
                filter = serverFilter()).getOrElse { _home.value.media }
            // The document list takes only sort and order; the favorite flag and the server filter
            // apply only to the media list.
            val docs = repo.listFiles(kind = "file", limit = pageSize, offset = 0,
                sort = curSort, order = curOrder).getOrElse { _home.value.files }
            val memories = repo.memories().getOrElse { _home.value.memories }
            // Offsets are set to the counts now listed, so the next page starts right after what
            // is on screen.
            mediaOffset = media.size; filesOffset = docs.size
            // Each end flag is set when a list returned fewer than pageSize items. For example, 60
            // media items leave mediaEnd false, so the next loadMoreMedia asks for offset 60. The
            // selection is cleared because the lists may have changed.
            _home.value = _home.value.copy(
                stats = stats, media = media, files = docs, memories = memories, loading = false,
                mediaEnd = media.size < pageSize, filesEnd = docs.size < pageSize,
                selectedIds = emptySet(), sort = curSort, order = curOrder, filter = curFilter
            )
            // cache offline
            repo.saveSnapshot(CachedSnapshot(stats, media, docs))
            // Runs after the snapshot is saved, with the stats that are now on screen.
            checkStorageWarning(stats)
        }
    }

    /** Avisa por notificacion si el almacenamiento llega al 90 % (una vez por uso alto). */
    private suspend fun checkStorageWarning(stats: StatsDto?) {
        // The warning has a gap between the two limits: it fires once at 90 % or more and is
        // rearmed only below 85 %. For example, 92 notifies once, a later 87 changes nothing, and
        // 80 rearms it. If percent is fractional, toInt drops the fraction, so 89.9 counts as 89.
        if (stats == null) return
        val pct = stats.percent.toInt()
        val enabled = repo.session.notifyStorageFlow.first()
        // When storage notifications are off, the function returns before the flag is checked, so
        // the warned flag is neither set nor rearmed.
        if (!enabled) return
        if (pct >= 90 && !repo.session.storageWarned()) {
            Notifications.storageAlmostFull(getApplication(), stats.usedHuman, stats.quotaHuman, pct)
            repo.session.setStorageWarned(true)
        } else if (pct < 85 && repo.session.storageWarned()) {
            // Se libero espacio: rearmar la alerta para el futuro.
            repo.session.setStorageWarned(false)
        }
    }

    fun loadMoreMedia() {
        // Skips the call while a refresh runs, while a page is already loading, or once the end is
        // reached. Main.immediate sets loadingMoreMedia before this function returns, so a second
        // quick call is rejected.
        val s = _home.value; if (s.loading || s.loadingMoreMedia || s.mediaEnd) return
        viewModelScope.launch {
            _home.value = _home.value.copy(loadingMoreMedia = true)
            val version = listsVersion
            val more = repo.listFiles("media", pageSize, mediaOffset, favorite = favoriteFilter(),
                sort = curSort, order = curOrder, filter = serverFilter()).getOrNull().orEmpty()
            // A refresh began during the request, so this page belongs to the old list. Only the
            // loading flag is cleared.
            if (version != listsVersion) { _home.value = _home.value.copy(loadingMoreMedia = false); return@launch }
            // The offset advances by the number actually received, not by pageSize.
            mediaOffset += more.size
            _home.value = _home.value.copy(media = _home.value.media + more, loadingMoreMedia = false,
                mediaEnd = more.size < pageSize)
        }
    }

    fun loadMoreFiles() {
        // Same paging as loadMoreMedia, but for documents and without the favorite flag or the
        // server filter.
        val s = _home.value; if (s.loading || s.loadingMoreFiles || s.filesEnd) return
        viewModelScope.launch {
            _home.value = _home.value.copy(loadingMoreFiles = true)
            val version = listsVersion
            val more = repo.listFiles("file", pageSize, filesOffset,
                sort = curSort, order = curOrder).getOrNull().orEmpty()
            if (version != listsVersion) { _home.value = _home.value.copy(loadingMoreFiles = false); return@launch }
            filesOffset += more.size
            _home.value = _home.value.copy(files = _home.value.files + more, loadingMoreFiles = false,
                filesEnd = more.size < pageSize)
        }
    }

    // ---------- Orden y filtros ----------
    fun setSortOrder(sort: String, order: String) {
        // The cur fields are set before refresh, so the reload uses the new order right away. The
        // choice is also saved for the next start.
        viewModelScope.launch { curSort = sort; curOrder = order; repo.session.setSort(sort, order); refresh() }
    }
    fun setFilter(filter: String) {
        // Saving the filter lets loadPrefsIntoState restore it on the next start.
        viewModelScope.launch { curFilter = filter; repo.session.setFilter(filter); refresh() }
    }

    fun toggleFavorite(file: FileDto) {
        viewModelScope.launch { toggleFavoriteItem(file) }
    }

    // ---------- Seleccion multiple ----------
    fun toggleSelect(id: Long) {
        val cur = _home.value.selectedIds
        // Adds the id if absent and removes it if present.
        _home.value = _home.value.copy(selectedIds = if (cur.contains(id)) cur - id else cur + id)
    }
    fun clearSelection() { _home.value = _home.value.copy(selectedIds = emptySet()) }

    fun deleteFile(id: Long) {
        viewModelScope.launch { repo.deleteFile(id).onSuccess { refresh() } }
    }

    fun selectAllMedia() {
        // Selects only the media items loaded so far. Documents and pages not yet loaded are left
        // out.
        _home.value = _home.value.copy(selectedIds = _home.value.media.map { it.id }.toSet())
    }

    /** Archivos seleccionados actualmente (media + docs). */
    private fun selectedFiles(): List<FileDto> {
        val ids = _home.value.selectedIds
        // Picks the matching objects from both loaded lists; an id not in either list is skipped.
        return (_home.value.media + _home.value.files).filter { it.id in ids }
    }

    fun deleteSelected() {
        // The ids are copied before the launch, so later selection changes do not affect this
        // batch.
        val targets = _home.value.selectedIds.toList(); if (targets.isEmpty()) return
        viewModelScope.launch { deleteSelectedItems(targets) }
    }

    fun favoriteSelected(favorite: Boolean) {
        val targets = _home.value.selectedIds.toList(); if (targets.isEmpty()) return
        viewModelScope.launch { favoriteSelectedItems(targets, favorite) }
    }

    fun pinSelectedOffline() {
        // Pinning needs the full file objects, not only their ids, so it uses selectedFiles.
        val targets = selectedFiles(); if (targets.isEmpty()) return
        // OfflineStore.pin downloads on IO itself; the state is written back on the main thread.
        viewModelScope.launch { pinSelectedItemsOffline(targets) }
    }

    // ---------- Compartir enlaces publicos ----------
    fun shareFile(file: FileDto, password: String?, expiresInDays: Int?) {
        viewModelScope.launch {
            // On success the new link goes to lastShare and the share list is reloaded. On failure
            // the error appears as the home message.
            repo.shareFile(file.id, password, expiresInDays)
                .onSuccess { _lastShare.value = it; loadShares() }
                .onFailure { _home.value = _home.value.copy(message = it.message ?: "No se pudo crear el enlace") }
        }
    }

    /** Comparte la seleccion actual como enlace publico. */
    fun shareSelection(title: String?, password: String?, expiresInDays: Int?) {
        val ids = _home.value.selectedIds.toList(); if (ids.isEmpty()) return
        viewModelScope.launch {
            // The selection is cleared only after the share is created; on failure it stays, so
            // the user can try again.
            repo.createShare(ids, title, password, expiresInDays)
                .onSuccess { _lastShare.value = it; clearSelection(); loadShares() }
                .onFailure { _home.value = _home.value.copy(message = it.message ?: "No se pudo crear el enlace") }
        }
    }

    fun clearLastShare() { _lastShare.value = null }

    fun loadShares() {
        viewModelScope.launch {
            _sharesLoading.value = true
            // A failed load shows an empty list instead of the previous one.
            repo.listShares().onSuccess { _shares.value = it }.onFailure { _shares.value = emptyList() }
            _sharesLoading.value = false
        }
    }

    fun revokeShare(id: Long) {
        // The list is reloaded only when revoking succeeds.
        viewModelScope.launch { repo.revokeShare(id).onSuccess { loadShares() } }
    }

    // ---------- Papelera ----------
    fun loadTrash() {
        viewModelScope.launch {
            _trashLoading.value = true
            repo.listTrash().onSuccess { _trash.value = it }.onFailure { _trash.value = emptyList() }
            _trashLoading.value = false
        }
    }

    fun restoreFromTrash(id: Long) {
        viewModelScope.launch {
            // The item is removed from the trash list locally. Refresh then brings it back into
            // the home lists.
            repo.restoreFile(id)
                .onSuccess { _trash.value = _trash.value.filterNot { f -> f.id == id }; refresh() }
        }
    }

    fun deletePermanent(id: Long) {
        viewModelScope.launch {
            repo.deleteFilePermanent(id).onSuccess { _trash.value = _trash.value.filterNot { f -> f.id == id }; refresh() }
        }
    }

    fun emptyTrash() {
        viewModelScope.launch {
            // refresh only starts its own coroutine, so this message is set while the refresh is
            // still running. Its final copy of the state keeps the message.
            repo.emptyTrash().onSuccess { _trash.value = emptyList(); refresh()
                _home.value = _home.value.copy(message = "Papelera vaciada") }
        }
    }

    fun pinOffline(file: FileDto) {
        viewModelScope.launch {
            // The message shows whether the download behind pin succeeded.
            val ok = OfflineStore.pin(getApplication(), file)
            _home.value = _home.value.copy(message = if (ok) "Guardado sin conexion" else "No se pudo descargar")
        }
    }

    fun unpinOffline(id: Long) { viewModelScope.launch { OfflineStore.unpin(getApplication(), id) } }

    /** Deja disponibles sin conexion los favoritos que aun no lo estan. */
    fun syncFavorites() {
        viewModelScope.launch {
            // Offline ids are stored as strings, so file ids are converted with toString before
            // comparison.
            val pinned = repo.session.offlineIds()
            // Only the first 200 favorites of any kind are considered. A failed request gives an
            // empty list and a count of zero.
            val favorites = repo.listFiles("all", 200, 0, favorite = true).getOrNull().orEmpty()
            val count = favorites.filter { it.id.toString() !in pinned }
                .count { OfflineStore.pin(getApplication(), it) }
            _home.value = _home.value.copy(message = "$count favorito(s) guardado(s) sin conexion")
        }
    }

    // "Liberar espacio": detecta del dispositivo lo que ya esta en la nube.
    fun scanFreeable() {
        // Runs on IO for the media queries. Writing StateFlow values from this thread is allowed
        // because StateFlow is thread-safe.
        viewModelScope.launch(Dispatchers.IO) {
            _scanningFree.value = true
            val ctx = getApplication<Application>()
            val syncVideos = repo.session.syncVideosFlow.first()
            val items = buildList<MediaItem> {
                addAll(MediaScanner.scanImages(ctx))
                // Videos are scanned only when video sync is on, matching what backup uploads.
                if (syncVideos) addAll(MediaScanner.scanVideos(ctx))
            }
            val present = mutableSetOf<String>()
            // The client ids are sent in groups of 200. For example, 450 items make three requests
            // of 200, 200 and 50.
            items.map { it.clientId }.chunked(200).forEach { present.addAll(repo.existingClientIds(it)) }
            // Removable means present on the device and already known to the server by client id.
            val removable = items.filter { it.clientId in present }
            // Holds the uris for deletion, their count and the sum of their sizes.
            _freeable.value = FreeableResult(removable.map { it.uri }, removable.size, removable.sumOf { it.size })
            _scanningFree.value = false
        }
    }

    fun clearFreeable() { _freeable.value = null }

    fun onFreedSpace(count: Int) {
        // The scan result is dropped, so the free-space screen does not offer the same items
        // again.
        _freeable.value = null
        _home.value = _home.value.copy(message = "Espacio liberado: $count archivo(s) del dispositivo")
    }

    // ---------- Ajustes ----------
    fun setAutoSync(enabled: Boolean) {
        viewModelScope.launch {
            repo.session.setAutoSync(enabled)
            val wifi = repo.session.wifiOnlyFlow.first()
            val ctx = getApplication<Application>()
            // Enabling both schedules periodic sync and starts one run now. Disabling only cancels
            // the periodic work.
            if (enabled) { SyncManager.schedulePeriodic(ctx, wifi); SyncManager.syncNow(ctx, wifi) }
            else SyncManager.cancelPeriodic(ctx)
        }
    }

    fun setSyncVideos(enabled: Boolean) {
        // Only saved here; scanFreeable reads it on its next run.
        viewModelScope.launch { repo.session.setSyncVideos(enabled) }
    }

    fun setWifiOnly(enabled: Boolean) {
        viewModelScope.launch {
            repo.session.setWifiOnly(enabled)
            val auto = repo.session.autoSyncFlow.first()
            // The periodic job takes the Wi-Fi setting when it is scheduled, so it is rescheduled
            // with the new value, but only while auto sync is on.
            if (auto) SyncManager.schedulePeriodic(getApplication(), enabled)
        }
    }

    fun setNotifyBackup(enabled: Boolean) {
        viewModelScope.launch { repo.session.setNotifyBackup(enabled) }
    }

    fun setNotifyStorage(enabled: Boolean) {
        viewModelScope.launch { repo.session.setNotifyStorage(enabled) }
    }

    fun setAppLock(enabled: Boolean, pin: String?) {
        // The enabled flag and the PIN go to the session together, unchanged.
        viewModelScope.launch { repo.session.setAppLock(enabled, pin) }
    }

    fun syncNow() {
        viewModelScope.launch {
            val wifi = repo.session.wifiOnlyFlow.first()
            SyncManager.syncNow(getApplication(), wifi)
            _home.value = _home.value.copy(message = "Sincronizacion iniciada")
        }
    }

    /**
     * An expression body, so it returns the launched Job.
     */
    fun setServer(url: String) =
        viewModelScope.launch { repo.session.setServer(url) }

    // ---------- Subida manual ----------

    /** Sube archivos elegidos manualmente; primero los encola todos y luego los sube uno a uno. */
    fun uploadUris(uris: List<Uri>) {
        // An empty list leaves the queue, the lists and the message unchanged.
        if (uris.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            // Each uri is paired with its display name and MIME type before anything is enqueued.
            val metas = uris.map { uri -> uri to queryMeta(ctx, uri) }
            // The whole batch is queued first, so the upload list shows every file as pending. The
            // tag "manual:" plus the uri links each queued task to the setState calls below. The
            // video flag comes from a MIME type starting with video/.
            UploadCenter.enqueue(metas.map { (uri, meta) ->
                UploadTask("manual:$uri", meta.first, 0L, meta.second?.startsWith("video/") == true, source = "manual")
            })
            var ok = 0
            // Files are uploaded one at a time, in the order chosen.
            metas.forEach { (uri, meta) ->
                val tag = "manual:$uri"
                UploadCenter.setState(tag, UploadState.UPLOADING)
                val temp = copyUriToCache(ctx, uri, meta.first)
                // An unreadable uri is marked failed and skipped, and it does not count toward ok.
                if (temp == null) { UploadCenter.setState(tag, UploadState.FAILED, "No se pudo leer"); return@forEach }
                val r = repo.uploadFile(temp, meta.second, null, null)
                if (r.isSuccess) { ok++; UploadCenter.setState(tag, UploadState.DONE) }
                else UploadCenter.setState(tag, UploadState.FAILED, r.exceptionOrNull()?.message)
                // The temporary copy is deleted after a success or a failure.
                temp.delete()
            }
            // refresh copies the current state when it finishes, so this message is kept rather
            // than overwritten. Both write the state on the main thread, as every other update does.
            withContext(Dispatchers.Main) {
                refresh()
                // Counts only successful uploads. For example, 5 files with one unreadable and one
                // rejected give "Subidos 3 archivo(s)".
                _home.value = _home.value.copy(message = "Subidos $ok archivo(s)")
            }
        }
    }

    /** Sube una imagen editada (bytes JPEG) como nuevo archivo. */
    fun uploadEditedImage(bytes: ByteArray, name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Writes the bytes under the caller's name in cache/upload. FileOutputStream truncates
            // any file already there with that name.
            val temp = File(getApplication<Application>().cacheDir, "upload").apply { mkdirs() }
                .let { File(it, name).also { f -> FileOutputStream(f).use { s -> s.write(bytes) } } }
            // Always sent as image/jpeg, whatever name was given.
            val r = repo.uploadFile(temp, "image/jpeg", null, null)
            temp.delete()
            // Refresh and the message are applied on the main thread, as uploadUris does.
            withContext(Dispatchers.Main) {
                refresh()
                _home.value = _home.value.copy(
                    message = if (r.isSuccess) "Foto editada guardada" else "No se pudo guardar"
                )
            }
        }
    }

    fun addFolder(uri: String) {
        viewModelScope.launch {
            // The folder is saved before the sync starts, so this run already includes it.
            repo.session.addFolder(uri)
            val wifi = repo.session.wifiOnlyFlow.first()
            SyncManager.syncNow(getApplication(), wifi)
            _home.value = _home.value.copy(message = "Carpeta anadida, sincronizando...")
        }
    }

    fun removeFolder(uri: String) {
        // Removing only updates the saved folder set; no sync is started.
        viewModelScope.launch { repo.session.removeFolder(uri) }
    }

    /** Lee nombre y mime de una uri. */
    private fun queryMeta(ctx: Context, uri: Uri): Pair<String, String?> {
        // This timestamped name is used whenever the provider gives no display name or the query
        // fails.
        var name = "archivo_${System.currentTimeMillis()}"
        // The MIME type comes from getType, apart from the name query, so it may be null while the
        // name is found, or the other way round.
        val mime = ctx.contentResolver.getType(uri)
        try {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && c.moveToFirst()) c.getString(idx)?.let { name = it }
            }
        } catch (_: Exception) {}
        return name to mime
    }

    /** Copia el contenido de la uri a un archivo temporal legible. */
    private fun copyUriToCache(ctx: Context, uri: Uri, name: String): File? {
        return try {
            val dir = File(ctx.cacheDir, "upload").apply { mkdirs() }
            // Solo el ultimo segmento del nombre, para no escribir fuera de la carpeta temporal
            val f = File(dir, File(name).name)
            // A provider that returns no stream gives null, and so does any exception. The caller
            // then marks the upload failed.
            ctx.contentResolver.openInputStream(uri)?.use { ins -> FileOutputStream(f).use { ins.copyTo(it) } } ?: return null
            f
        } catch (_: Exception) { null }
    }

    fun clearMessage() { _home.value = _home.value.copy(message = null) }

    fun checkUpdate() {
        viewModelScope.launch {
            // Only an available update is stored. A failed check or "no update" leaves the current
            // value unchanged.
            repo.checkUpdate().onSuccess { if (it.updateAvailable) _update.value = it }
        }
    }

    /**
     * Set to null, so no update is shown until checkUpdate finds one again.
     */
    fun dismissUpdate() { _update.value = null }

    fun token(): String? = repo.currentToken()
    /**
     * Suspends because the repository resolves the path against the server address.
     */
    suspend fun absoluteUrl(path: String): String = repo.absoluteUrl(path)
}
