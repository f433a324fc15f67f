/*
 * Builds the home screen of a cloud storage client in Compose. HomeScreen collects the view
 * model's flows and the shared upload task list, keeps local flags for each overlay (photo viewer,
 * editor, upload queue, trash, shares, share dialog, share result), and drives a Scaffold whose
 * top bar swaps to a selection bar while items are selected. The photo and file tabs page in more
 * data by watching how far the user has scrolled and calling load-more callbacks until the state
 * reports the end. Small internal helpers read and write the tab, viewer and home state holders.
 * humanSize turns byte counts into short labels.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.data.api.MemoryGroupDto
import es.dorvaria.greatcloud.sync.UploadCenter
import es.dorvaria.greatcloud.sync.UploadState
import es.dorvaria.greatcloud.ui.CloudViewModel
import es.dorvaria.greatcloud.ui.HomeUiState
import es.dorvaria.greatcloud.ui.theme.BrandAccent
import es.dorvaria.greatcloud.ui.theme.BrandPrimary
import es.dorvaria.greatcloud.ui.theme.BrandSurface

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(vm: CloudViewModel, serverBase: String, onPickUpload: () -> Unit) {
    // Kept as a State object as well as a delegated value, because HomeScreenContent is handed the
    // holder itself rather than a snapshot.
    val homeState = vm.home.collectAsState()
    val home by homeState
    // Upload tasks come from the UploadCenter object, not from the view model; only their count of
    // active tasks is used here, for the badge.
    val uploads by UploadCenter.tasks.collectAsState()
    // Starts as an empty set, so until the first emission every file counts as not stored offline;
    // ids are held as strings, which is why onOffline compares it.id.toString().
    val offlineIds by vm.offlineIds.collectAsState(initial = emptySet())
    // Remembered as a holder rather than only delegated, because the holder itself is passed to
    // NavigationBarItemsContent and HomeScreenContent.
    val tabState = remember { mutableStateOf(Tab.PHOTOS) }
    val tab by tabState
    // A null value means no viewer is open; otherwise it holds the list to page through and the
    // position to start at.
    val viewerState = remember { mutableStateOf<Pair<List<FileDto>, Int>?>(null) }
    var openImage by viewerState
    var editFile by remember { mutableStateOf<FileDto?>(null) }
    var showUploads by remember { mutableStateOf(false) }
    var showTrash by remember { mutableStateOf(false) }
    var showShares by remember { mutableStateOf(false) }
    // Null means no share dialog; Selection shares the current multi-selection and One shares a
    // single file.
    var shareTarget by remember { mutableStateOf<ShareRequest?>(null) }
    val lastShare by vm.lastShare.collectAsState()
    val shares by vm.shares.collectAsState()
    val sharesLoading by vm.sharesLoading.collectAsState()
    val trash by vm.trash.collectAsState()
    val trashLoading by vm.trashLoading.collectAsState()
    var sortMenu by remember { mutableStateOf(false) }
    // Remembered so the same host and its queue of snackbars survive recomposition.
    val snackbar = remember { SnackbarHostState() }

    // Each message is shown once, then cleared so it doesn't come back on the next change.
    LaunchedEffect(home.message) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so clearMessage runs
        // only after it is gone; if a new message arrives first, the effect is cancelled and
        // restarted with the new key.
        home.message?.let { snackbar.showSnackbar(it); vm.clearMessage() }
    }

    // Only QUEUED and UPLOADING tasks count; for example one queued and one uploading task give 2
    // and the badge reads "2", and at 0 no badge is drawn.
    val activeUploads = uploads.count { it.state == UploadState.QUEUED || it.state == UploadState.UPLOADING }

    Scaffold(
        topBar = {
            if (home.selectionActive) {
                // While selecting, this bar replaces the app bar and the bottom bar and upload
                // button are hidden. Of its actions, only the offline action clears the selection
                // in this screen.
                SelectionBar(
                    count = home.selectedIds.size,
                    onClose = { vm.clearSelection() },
                    onSelectAll = { vm.selectAllMedia() },
                    onFavorite = { vm.favoriteSelected(true) },
                    onShare = {
                        shareTarget = ShareRequest.Selection
                    },
                    onOffline = {
                        vm.pinSelectedOffline()
                        vm.clearSelection()
                    },
                    onDelete = { vm.deleteSelected() }
                )
            } else {
                // The overflow menu placed after these buttons runs refresh and syncFavorites
                // together, and opening trash or shares both raises the flag and asks the view
                // model to load that list.
                TopAppBar(
                    title = { Text("Mis archivos") },
                    actions = {
                        if (tab != Tab.SETTINGS) {
                            // This button only opens the menu; SortFilterMenu sits beside it in
                            // the actions row and is hidden on the Settings tab together with it.
                            IconButton(onClick = { sortMenu = true }) {
                                Icon(Icons.Default.Sort, null)
                            }
                            // Receives the current sort, order and filter to mark the active
                            // entries, and the menu is closed after any pick.
                            SortFilterMenu(
                                expanded = sortMenu,
                                sort = home.sort,
                                order = home.order,
                                filter = home.filter,
                                onDismiss = { sortMenu = false },
                                onSort = { s, o ->
                                    vm.setSortOrder(s, o)
                                    sortMenu = false
                                },
                                onFilter = {
                                    vm.setFilter(it)
                                    sortMenu = false
                                }
                            )
                        }
                        IconButton(onClick = { vm.syncFavorites() }) {
                            Icon(Icons.Default.Star, contentDescription = "Sincronizar favoritos")
                        }
                        IconButton(onClick = { showUploads = true }) {
                            // The Box lets the badge align to the icon's top end corner.
                            Box {
                                Icon(Icons.Default.CloudUpload, null)
                                if (activeUploads > 0) {
                                    Badge(
                                        modifier = Modifier.align(Alignment.TopEnd),
                                        containerColor = MaterialTheme.colorScheme.error
                                    ) {
                                        Text("$activeUploads", fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                        OverflowMenu(
                            onTrash = { showTrash = true; vm.loadTrash() },
                            onShares = { showShares = true; vm.loadShares() },
                            onRefresh = {
                                vm.refresh()
                                vm.syncFavorites()
                            }
                        )
                    }
                )
            }
        },
        bottomBar = {
            if (!home.selectionActive) {
                // NavigationBarItemsContent returns a content lambda that is invoked with the
                // bar's row scope; it receives the tab holder itself, not the current tab.
                NavigationBar { NavigationBarItemsContent(tabState)(this) }
            }
        },
        floatingActionButton = {
            if (tab != Tab.SETTINGS && !home.selectionActive) {
                // Upload is offered on every tab except Settings, and not while a selection is
                // active.
                FloatingActionButton(onClick = onPickUpload, containerColor = BrandPrimary) {
                    Icon(Icons.Default.Add, contentDescription = "Subir")
                }
            }
        }
    ) { padding ->
        HomeScreenContent(home.media, serverBase, vm, tabState, homeState, viewerState)(padding)
    }

    // The viewer is drawn whenever the pair is set, on top of the Scaffold; closing, deleting or
    // editing sets it back to null.
    openImage?.let { (list, index) ->
        ViewerScreen(
            // Each item as the home lists hold it now (e.g. its favourite flag), or as captured once they don't.
            media = (home.media + home.files).associateBy { it.id }.let { current -> list.map { current[it.id] ?: it } },
            index = index,
            serverBase = serverBase,
            token = vm.token(),
            onClose = { openImage = null },
            onDelete = { f ->
                vm.deleteFile(f.id)
                openImage = null
            },
            onEdit = { f ->
                editFile = f
                openImage = null
            },
            onFavorite = { vm.toggleFavorite(it) },
            onShare = { shareTarget = ShareRequest.One(it) },
            // The same action removes the local copy of a file that already has one.
            onOffline = { if (it.id.toString() in offlineIds) vm.unpinOffline(it.id) else vm.pinOffline(it) }
        )
    }

    // Joining the trimmed base with the file url gives one slash between them when the base ends
    // in a slash and the url starts with one. Saving uploads the edited bytes under the given name
    // and then closes the editor; the viewer was already closed by onEdit.
    editFile?.let { f ->
        val imageUrl = serverBase.trimEnd('/') + f.url
        EditorScreen(
            file = f,
            imageUrl = imageUrl,
            onClose = { editFile = null },
            onSave = { bytes, name ->
                vm.uploadEditedImage(bytes, name)
                editFile = null
            }
        )
    }

    // The queue screen takes only a close callback.
    if (showUploads) {
        UploadQueueScreen(onClose = { showUploads = false })
    }

    // The trash list is requested by loadTrash when the screen is opened from the overflow menu,
    // and trashLoading lets the screen show progress meanwhile.
    if (showTrash) {
        TrashScreen(
            items = trash,
            loading = trashLoading,
            serverBase = serverBase,
            onClose = { showTrash = false },
            onRestore = { vm.restoreFromTrash(it) },
            onDeletePermanent = { vm.deletePermanent(it) },
            onEmptyTrash = { vm.emptyTrash() }
        )
    }

    // Opened from the overflow menu, which also calls loadShares; revoking is delegated to the
    // view model.
    if (showShares) {
        SharesScreen(
            shares = shares,
            loading = sharesLoading,
            onClose = { showShares = false },
            onRevoke = { vm.revokeShare(it) }
        )
    }

    // The hint is the number of selected ids for a selection and 1 for a single file. Only
    // shareSelection receives the entered title; a single-file share passes the password and
    // expiry alone.
    shareTarget?.let { target ->
        val countHint = if (target is ShareRequest.Selection) home.selectedIds.size else 1
        ShareDialog(
            itemCount = countHint,
            onDismiss = { shareTarget = null },
            onConfirm = { title, password, expiryDays ->
                when (target) {
                    is ShareRequest.One -> vm.shareFile(target.file, password, expiryDays)
                    // Selection is matched without is, as a single object rather than a class.
                    ShareRequest.Selection -> vm.shareSelection(title, password, expiryDays)
                }
                shareTarget = null
            }
        )
    }

    // Whenever the view model holds a last share, its result dialog stays up until clearLastShare
    // empties it.
    lastShare?.let { share ->
        ShareLinkResultDialog(share = share, onDismiss = { vm.clearLastShare() })
    }

    // Drawn after the full-screen views, so a message shows over whichever screen is open.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) { SnackbarHost(snackbar) }
}

/**
 * Reads the holder's current value; called during composition this subscribes the caller to tab
 * changes.
 */
internal fun selectedTab(tabState: MutableState<Tab>): Tab = tabState.value

/**
 * Writing the holder recomposes every reader of the tab, including HomeScreen's own tab checks.
 */
internal fun setSelectedTab(tabState: MutableState<Tab>, tab: Tab) {
    tabState.value = tab
}

/**
 * Setting the pair opens the viewer, since HomeScreen reads the same holder through openImage.
 */
internal fun setViewer(viewerState: MutableState<Pair<List<FileDto>, Int>?>, viewer: Pair<List<FileDto>, Int>) {
    viewerState.value = viewer
}

/**
 * Returns the current home state from the holder; read in composition, it subscribes the caller to
 * updates.
 */
internal fun homeUiState(homeState: State<HomeUiState>): HomeUiState = homeState.value

@Composable
internal fun TabIcon(tab: Tab) {
    // Icon is decorative, with no content description, as the label is drawn by TabLabel.
    Icon(tab.icon, contentDescription = null)
}

@Composable
internal fun TabLabel(tab: Tab) {
    Text(tab.label)
}

@Composable
private fun OverflowMenu(
    onTrash: () -> Unit,
    onShares: () -> Unit,
    onRefresh: () -> Unit
) {
    // The open flag is local to this menu; each item closes it before running its action, so the
    // action starts with the menu already dismissed.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text("Forzar sincronizacion") },
                onClick = { open = false; onRefresh() },
                leadingIcon = { Icon(Icons.Default.Refresh, null) }
            )
            DropdownMenuItem(
                text = { Text("Mis enlaces compartidos") },
                onClick = { open = false; onShares() },
                leadingIcon = { Icon(Icons.Default.Link, null) }
            )
            DropdownMenuItem(
                text = { Text("Papelera") },
                onClick = { open = false; onTrash() },
                leadingIcon = { Icon(Icons.Default.Delete, null) }
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectionBar(
    count: Int,
    onClose: () -> Unit,
    onSelectAll: () -> Unit,
    onFavorite: () -> Unit,
    onShare: () -> Unit,
    onOffline: () -> Unit,
    onDelete: () -> Unit
) {
    // The title shows the count as given, e.g. 3 becomes "3 seleccionado(s)"; all icons and text
    // are white on the brand colour.
    TopAppBar(
        title = { Text("$count seleccionado(s)") },
        navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Default.Close, null) } },
        actions = {
            IconButton(onClick = onSelectAll) { Icon(Icons.Default.SelectAll, "Seleccionar todo") }
            IconButton(onClick = onFavorite) { Icon(Icons.Default.Star, null) }
            IconButton(onClick = onShare) { Icon(Icons.Default.Link, null) }
            IconButton(onClick = onOffline) { Icon(Icons.Default.CloudDownload, null) }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, null) }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = BrandPrimary,
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White,
            actionIconContentColor = Color.White
        )
    )
}

@Composable
private fun SortFilterMenu(
    expanded: Boolean,
    sort: String,
    order: String,
    filter: String,
    onDismiss: () -> Unit,
    onSort: (String, String) -> Unit,
    onFilter: (String) -> Unit
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        Text("Ordenar por", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium)
        SortItem("Fecha", "date", sort, order, onSort)
        SortItem("Nombre", "name", sort, order, onSort)
        SortItem("Tamano", "size", sort, order, onSort)
        HorizontalDivider()
        Text("Filtrar", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium)
        FilterItem("Todo", "", filter, onFilter)
        FilterItem("Favoritos", "favorites", filter, onFilter)
        FilterItem("Capturas de pantalla", "screenshots", filter, onFilter)
        FilterItem("Archivos grandes", "large", filter, onFilter)
        FilterItem("Este mes", "month", filter, onFilter)
    }
}

@Composable
private fun SortItem(label: String, key: String, sort: String, order: String, onSort: (String, String) -> Unit) {
    // For example, with date descending active, tapping Fecha gives date ascending and tapping it
    // again gives descending; tapping Nombre while date is active starts name descending.
    val selected = sort == key
    DropdownMenuItem(
        text = { Text(label) },
        onClick = {
            // Re-selecting the active descending sort flips it to ascending
            val newOrder = if (selected && order == "desc") "asc" else "desc"
            onSort(key, newOrder)
        },
        leadingIcon = {
            if (selected) Icon(if (order == "desc") Icons.Default.ArrowDownward else Icons.Default.ArrowUpward, null)
            else Spacer(Modifier.size(24.dp))
        }
    )
}

@Composable
private fun FilterItem(label: String, key: String, filter: String, onFilter: (String) -> Unit) {
    val selected = filter == key
    DropdownMenuItem(
        text = { Text(label) },
        onClick = { onFilter(key) },
        leadingIcon = {
            if (selected) Icon(Icons.Default.Check, null, tint = BrandPrimary)
            else Spacer(Modifier.size(24.dp))
        }
    )
}

@Composable
internal fun StorageHeader(state: HomeUiState) {
    // Nothing is drawn until stats are present in the state.
    val stats = state.stats ?: return
    Card(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        colors = CardDefaults.cardColors(containerColor = BrandSurface)
    ) {
        Column(Modifier.padding(18.dp)) {
            Text("Almacenamiento", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            // Percent is on a 0 to 100 scale, so 42.5 becomes 0.425; values over 100 fill the bar
            // and negative values leave it empty.
            LinearProgressIndicator(
                progress = { (stats.percent / 100.0).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(8.dp)),
                color = BrandPrimary
            )
            Spacer(Modifier.height(8.dp))
            Text("${stats.usedHuman} de ${stats.quotaHuman}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                StatItem("Fotos", stats.photos.toString())
                StatItem("Videos", stats.videos.toString())
                StatItem("Archivos", stats.files.toString())
            }
        }
    }
}

@Composable
private fun StatItem(label: String, value: String) {
    Column {
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun MemoriesRow(
    memories: List<MemoryGroupDto>,
    serverBase: String,
    onOpen: (MemoryGroupDto, Int) -> Unit
) {
    // With no memory groups, neither the header nor any row is drawn.
    if (memories.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = BrandAccent)
            Spacer(Modifier.width(8.dp))
            Text("Recuerdos", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        memories.forEach { memory ->
            Text(
                memory.label,
                modifier = Modifier.padding(start = 16.dp, top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)) {
                // Rows are keyed by file id, which must be unique within a group since LazyRow
                // rejects duplicate keys. indexOf finds the tapped file's position for onOpen, and
                // the thumbnail url is used when present, else the full file url.
                items(memory.files, key = { it.id }) { file ->
                    AsyncImage(
                        model = serverBase.trimEnd('/') + (file.thumbnailUrl ?: file.url),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .padding(4.dp)
                            .size(96.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .combinedClickableCompat { onOpen(memory, memory.files.indexOf(file)) }
                    )
                }
            }
        }
    }
}

@Composable
internal fun PhotosTab(
    state: HomeUiState,
    media: List<FileDto>,
    serverBase: String,
    onOpenPhoto: (Int) -> Unit,
    onLoadMoreMedia: () -> Unit,
    onToggleSelect: (Long) -> Unit,
    onOpenMemory: (MemoryGroupDto, Int) -> Unit
) {
    // The empty message replaces the grid only when there are no memories either; with memories,
    // the grid still shows the storage header and memories row above no photos.
    if (media.isEmpty() && !state.loading) {
        val message = when (state.filter) {
            "favorites" -> "No tienes favoritos todavia.\nMarca fotos con la estrella."
            "screenshots" -> "No se encontraron capturas de pantalla."
            "large" -> "No hay archivos grandes."
            "month" -> "No hay nada de este mes."
            else -> "Aun no hay fotos ni videos.\nSube contenido o activa la copia automatica en Ajustes."
        }
        if (state.memories.isEmpty()) {
            EmptyState(message)
            return
        }
    }
    val gridState = rememberLazyGridState()
    // Remembered per media size so the check uses the current count. Visible indices include the
    // header at 0, so with 60 items a last visible index of 48 gives 48 >= 48 and asks for more;
    // with no media the threshold is negative and the flag is true.
    val loadMore by remember(media.size) {
        derivedStateOf {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= media.size - 12
        }
    }
    // Runs only when the near-end flag, the end-of-media flag or a load ends, not on every
    // recomposition, so an end still in view asks for the next page. Once mediaEnd is true, no
    // further pages are requested.
    LaunchedEffect(loadMore, state.mediaEnd, state.loading, state.loadingMoreMedia) {
        if (loadMore && !state.mediaEnd) onLoadMoreMedia()
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        state = gridState,
        contentPadding = PaddingValues(6.dp)
    ) {
        // The header spans every column so storage and memories take the full width above the
        // adaptive grid.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column {
                StorageHeader(state)
                MemoriesRow(memories = state.memories, serverBase = serverBase, onOpen = onOpenMemory)
            }
        }
        // index is the position in media, not the grid index, which is offset by one for the
        // header. It matches what the viewer receives via onOpen.
        itemsIndexed(media) { index, file ->
            PhotosGridItem(index, file, state, serverBase, onToggleSelect, onOpenPhoto)
        }
        // The spinner spans the full row at the end of the grid while a further page loads.
        if (state.loadingMoreMedia) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

// Grid items keyed by file id, passing each item's index to the content
private fun LazyGridScope.itemsIndexed(
    files: List<FileDto>,
    itemContent: @Composable LazyGridItemScope.(index: Int, item: FileDto) -> Unit
) {
    // Items are keyed by file id, so they keep their state when pages are added or the order
    // changes, while the index passed on is the position in files.
    items(files.size, key = { files[it].id }) { index ->
        itemContent(index, files[index])
    }
}

@Composable
internal fun FilesTab(
    state: HomeUiState,
    onDelete: (Long) -> Unit,
    onLoadMoreFiles: () -> Unit,
    onToggleSelect: (Long) -> Unit
) {
    // Unlike the photo tab, there is no memories row here, so an empty list always shows the empty
    // state once loading ends.
    if (state.files.isEmpty() && !state.loading) {
        EmptyState("No hay archivos todavia.")
        return
    }
    val listState = rememberLazyListState()
    // The list puts the header item at index 0; with 20 files, a last visible index of 15 gives 15
    // >= 15 and requests the next page.
    val loadMore by remember(state.files.size) {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= state.files.size - 5
        }
    }
    // Fires only when the near-end flag or filesEnd changes or a load ends, and never after
    // filesEnd is true.
    LaunchedEffect(loadMore, state.filesEnd, state.loading, state.loadingMoreFiles) {
        if (loadMore && !state.filesEnd) onLoadMoreFiles()
    }
    LazyColumn(state = listState, contentPadding = PaddingValues(12.dp)) {
        // StorageHeaderItem returns a content lambda that is invoked with this item's scope.
        item { StorageHeaderItem(state)(this) }
        items(state.files, key = { it.id }) { file ->
            // A tap toggles only while selecting; a long press starts or changes the selection.
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).combinedClickable(
                    onClick = FileSelectAction(state, onToggleSelect, file),
                    onLongClick = FileToggleSelectAction(onToggleSelect, file),
                ),
                colors = CardDefaults.cardColors(containerColor = BrandSurface)
            ) { FileRowContent(file.id in state.selectedIds, state, onDelete, file)(this) }
        }
        // The spinner item is appended after the rows only while another page of files loads.
        if (state.loadingMoreFiles) {
            item {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

@Composable
private fun EmptyState(text: String) {
    // Fills the space the tab would have used and centres the icon and the message, which may span
    // lines.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.CloudQueue, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Wraps combinedClickable with only a click handler under the foundation opt-in, so memory
 * thumbnails open on tap and have no long-press action.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableCompat(onClick: () -> Unit): Modifier {
    return this.combinedClickable(onClick = onClick)
}

/**
 * Values under 1024 are shown as exact bytes, e.g. 512 gives "512 B"; negative values take this
 * branch too.
 */
internal fun humanSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    // Index u walks this list, starting at KB after the first division.
    val units = listOf("KB", "MB", "GB", "TB")
    var v = bytes.toDouble()
    var u = -1
    // Divides at least once, then again while the value stays at 1024 or more and a larger unit
    // exists. For example 1536 gives 1.5 KB and 5 x 1024^3 gives 5.0 GB, while 2048 TB stays
    // "2048.0 TB" because TB is the last unit.
    do {
        v /= 1024.0
        u++
    } while (v >= 1024 && u < units.size - 1)
    // String.format uses the default locale, so the decimal separator may be a comma.
    return "%.1f %s".format(v, units[u])
}
