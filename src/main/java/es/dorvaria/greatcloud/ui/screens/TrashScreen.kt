/*
 * Shows the items in the trash as a grid of thumbnails. Each item can be restored, or deleted for
 * good after a confirmation dialog. A top-bar action empties the whole trash, also after a
 * confirmation. Data comes in only through the parameters, and each action goes out through a
 * callback. The screen's own state is just the two dialog triggers, so a restored or deleted item
 * leaves the grid only when the caller passes a new `items` list.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.ui.theme.BrandSurface

/** Papelera: restaurar o borrar definitivamente. Los items siguen ocupando espacio hasta el borrado real. */
@Composable
fun TrashScreen(
    items: List<FileDto>,
    loading: Boolean,
    serverBase: String,
    onClose: () -> Unit,
    onRestore: (Long) -> Unit,
    onDeletePermanent: (Long) -> Unit,
    onEmptyTrash: () -> Unit,
) {
    // When true, the empty-all dialog at the bottom is shown. Wrapping it in remember keeps the
    // flag across recompositions, but not when the composable leaves the composition.
    var confirmEmpty by remember { mutableStateOf(false) }
    // Holds the item waiting for confirmation, and null means no dialog is shown. The dialog reads
    // the name and id from this captured object, so it keeps showing the item that was tapped even
    // if `items` changes meanwhile.
    var confirmDelete by remember { mutableStateOf<FileDto?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Papelera") },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, "Volver") } },
                actions = {
                    if (items.isNotEmpty()) {
                        // The button appears only when there is at least one item. Tapping it only
                        // opens the confirmation dialog and never calls onEmptyTrash directly.
                        TextButton(onClick = { confirmEmpty = true }) { Text("Vaciar") }
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The bar sits on top of whichever branch below is drawn, so while loading it shows
            // above the grid, even when the list is empty.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
            // The placeholder needs both an empty list and no load in progress. So an empty list
            // that is still loading takes the else branch and shows the notice above a grid with
            // no cells.
            if (items.isEmpty() && !loading) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.DeleteForever, null, modifier = Modifier.size(52.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "La papelera esta vacia.\nLos elementos borrados aparecen aqui.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    Text(
                        "Los elementos de la papelera siguen ocupando espacio hasta que se borran definitivamente.",
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Adaptive fits as many columns as possible, each at least 150dp wide. For
                    // example, a 360dp width minus 12dp of content padding leaves 348dp, which
                    // gives two columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(150.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(6.dp),
                    ) {
                        // Keying cells by id lets the grid keep each cell's identity when items
                        // are removed. Ids must be unique in the list, because the lazy grid
                        // rejects duplicate keys.
                        items(items.size, key = { items[it].id }) { i ->
                            val dto = items[i]
                            Column(Modifier.padding(4.dp)) {
                                Box(
                                    Modifier.fillMaxWidth().aspectRatio(1f)
                                        .clip(RoundedCornerShape(10.dp)).background(BrandSurface),
                                ) {
                                    val base = serverBase.trimEnd('/')
                                    // When thumbnailUrl is null, the image is loaded from the
                                    // file's own url instead.
                                    AsyncImage(
                                        model = base + (dto.thumbnailUrl ?: dto.url),
                                        contentDescription = dto.name,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                    // The play overlay is drawn only when kind is exactly "video",
                                    // and any other value shows just the image.
                                    if (dto.kind == "video") {
                                        Icon(Icons.Filled.PlayCircle, null,
                                            modifier = Modifier.align(Alignment.Center).size(30.dp),
                                            tint = Color.White)
                                    }
                                }
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceEvenly,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Restore runs at once with no confirmation, because the item
                                    // can still be recovered.
                                    IconButton(onClick = { onRestore(dto.id) }) {
                                        Icon(Icons.Filled.Restore, "Restaurar",
                                            tint = MaterialTheme.colorScheme.primary)
                                    }
                                    // This does not delete anything. It stores the item so the
                                    // confirmation dialog below appears.
                                    IconButton(onClick = { confirmDelete = dto }) {
                                        Icon(Icons.Filled.DeleteForever, "Borrar definitivamente",
                                            tint = MaterialTheme.colorScheme.error)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog closes on confirm, on Cancel, or on a tap outside or back. Only the confirm
    // button calls onEmptyTrash, and it does so before the flag is cleared.
    if (confirmEmpty) {
        AlertDialog(
            onDismissRequest = { confirmEmpty = false },
            confirmButton = {
                TextButton(onClick = { onEmptyTrash(); confirmEmpty = false }) { Text("Vaciar todo") }
            },
            dismissButton = { TextButton(onClick = { confirmEmpty = false }) { Text("Cancelar") } },
            title = { Text("Vaciar la papelera") },
            text = { Text("Se borraran definitivamente todos los elementos. No hay vuelta atras.") },
        )
    }
    // The dialog is drawn only while an item is pending. Confirming passes that item's id to
    // onDeletePermanent and then clears the pending item, and every other way out clears it
    // without deleting.
    confirmDelete?.let { f ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = { onDeletePermanent(f.id); confirmDelete = null }) { Text("Borrar para siempre") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancelar") } },
            title = { Text("Borrado definitivo") },
            text = { Text("\"${f.name}\" se borrara para siempre. Esta accion no se puede deshacer.") },
        )
    }
}
