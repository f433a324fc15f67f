/*
 * Compose UI for public share links: a dialog that collects options for a new link, a dialog that
 * shows a created link, and a screen that lists existing links. None of them keeps link data of
 * its own. ShareDialog hands its choices out through onConfirm. The result dialog and the list
 * screen act on ShareDto.url through copyToClipboard and shareTextIntent. Revocation goes back to
 * the caller as a share id. expiryOptions is the only shared value, and ShareDialog reads it by
 * index.
 */
package es.dorvaria.greatcloud.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import es.dorvaria.greatcloud.data.api.ShareDto
import es.dorvaria.greatcloud.ui.theme.BrandSurface

/**
 * Each pair is a visible label and the day count passed to onConfirm, where null means no expiry.
 * ShareDialog stores only an index into this list, so reordering it changes both the default
 * selection (index 0) and the meaning of any stored index.
 */
private val expiryOptions = listOf(
    "Sin caducidad" to null,
    "1 dia" to 1,
    "7 dias" to 7,
    "30 dias" to 30
)

/**
 * Replaces the system clipboard's primary clip with a plain-text clip labelled "GreatCloud". The
 * cast assumes the clipboard service is a ClipboardManager and throws otherwise.
 */
fun copyToClipboard(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("GreatCloud", text))
}

/**
 * Wraps a plain-text ACTION_SEND intent in a chooser, so the user picks the target app each time.
 * The activity is started from the given context.
 */
fun shareTextIntent(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(intent, "Compartir enlace"))
}

/**
 * Form state is held in remember, so it resets whenever the dialog leaves composition. On confirm,
 * blank values become null: a title of "  " becomes null, and the password is sent only when the
 * checkbox is on and the field is not blank. Expiry is the second value of the selected pair, so
 * "7 dias" sends 7. Confirming does not call onDismiss; only Cancelar or an outside dismissal
 * does.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareDialog(
    itemCount: Int,
    onDismiss: () -> Unit,
    onConfirm: (title: String?, password: String?, expiryDays: Int?) -> Unit
) {
    var title by remember { mutableStateOf("") }
    var usePassword by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    // Index into expiryOptions. The starting value 0 selects "Sin caducidad", so the default
    // expiry is null.
    var expiryIndex by remember { mutableStateOf(0) }
    // Tracks whether the expiry menu is open. The menu box toggles it, and picking an item or
    // dismissing the menu closes it.
    var expanded by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (itemCount > 1) "Compartir $itemCount elementos" else "Compartir") },
        text = {
            Column {
                Text(
                    "Se creara un enlace publico. Cualquiera con el enlace podra ver el contenido.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Titulo opcional") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unchecking hides the field but keeps the typed password in state. Confirm
                    // ignores that password while usePassword is false.
                    Checkbox(checked = usePassword, onCheckedChange = { usePassword = it })
                    Text("Proteger con contrasena")
                }
                if (usePassword) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Contrasena") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text("Caducidad", style = MaterialTheme.typography.labelMedium)
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                    // The field is read-only and its onValueChange does nothing, so only the menu
                    // can change the shown label. menuAnchor positions the dropdown against this
                    // field.
                    OutlinedTextField(
                        value = expiryOptions[expiryIndex].first,
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        // Picking an item stores its position rather than its label, then closes
                        // the menu.
                        expiryOptions.forEachIndexed { index, option ->
                            DropdownMenuItem(
                                text = { Text(option.first) },
                                onClick = {
                                    expiryIndex = index
                                    expanded = false
                                }
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(title.ifBlank { null }, if (usePassword) password.ifBlank { null } else null, expiryOptions[expiryIndex].second)
            }) { Text("Crear enlace") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

/**
 * Shows share.url with three actions: Compartir opens the system chooser, Copiar copies the link,
 * and Cerrar dismisses. Neither Copiar nor Compartir closes the dialog.
 */
@Composable
fun ShareLinkResultDialog(share: ShareDto, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Enlace creado") },
        text = {
            Column {
                Text("Comparte este enlace con quien quieras:")
                Spacer(Modifier.height(10.dp))
                Card(colors = CardDefaults.cardColors(containerColor = BrandSurface)) {
                    Text(
                        share.url,
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The note appears only when at least one flag is set, and its parts are joined
                // with " y ". With both flags it reads "Enlace protegido con contrasena y con
                // caducidad.", and with only expiry it reads "Enlace con caducidad.". The actual
                // expiresAt value is never displayed.
                if (share.hasPassword || share.expiresAt != null) {
                    Spacer(Modifier.height(8.dp))
                    val parts = buildList {
                        if (share.hasPassword) add("protegido con contrasena")
                        if (share.expiresAt != null) add("con caducidad")
                    }
                    Text(
                        "Enlace ${parts.joinToString(" y ")}.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { shareTextIntent(context, share.url) }) { Text("Compartir") } },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Copying leaves the dialog open, so the user can still share or close afterwards.
                TextButton(onClick = { copyToClipboard(context, share.url) }) { Text("Copiar") }
                TextButton(onClick = onDismiss) { Text("Cerrar") }
            }
        }
    )
}

/**
 * Renders whatever shares list it is given and keeps no state of its own. Revocation is passed to
 * the caller via onRevoke with the share's id. A revoked row disappears only when the caller
 * supplies a new list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharesScreen(
    shares: List<ShareDto>,
    loading: Boolean,
    onClose: () -> Unit,
    onRevoke: (id: Long) -> Unit
) {
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Enlaces compartidos") },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.Close, contentDescription = "Cerrar")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The progress bar is drawn over the top of the Box, on top of whatever content is
            // below it.
            if (loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
            // The empty-state message appears only when not loading. While loading with an empty
            // list, the else branch renders an empty LazyColumn under the progress bar.
            if (shares.isEmpty() && !loading) {
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon is decorative, so it has no content description.
                    Icon(Icons.Filled.Link, contentDescription = null, modifier = Modifier.size(52.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(10.dp))
                    Text("No has compartido nada todavia", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(contentPadding = PaddingValues(12.dp)) {
                    // Rows are keyed by share.id so they keep their identity when items are
                    // removed. Ids must therefore be unique within the list, or LazyColumn throws.
                    items(shares, key = { it.id }) { share ->
                        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Column(Modifier.padding(12.dp)) {
                                Text(share.url, style = MaterialTheme.typography.bodyMedium)
                                Row {
                                    TextButton(onClick = { copyToClipboard(context, share.url) }) { Text("Copiar") }
                                    TextButton(onClick = { shareTextIntent(context, share.url) }) { Text("Compartir") }
                                    // Revocation fires immediately, with no confirmation step in
                                    // this screen.
                                    TextButton(onClick = { onRevoke(share.id) }) { Text("Revocar") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
