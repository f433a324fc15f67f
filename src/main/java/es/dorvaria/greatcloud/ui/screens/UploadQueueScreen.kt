/*
 * Shows the upload queue as a live screen, with totals at the top and one row per upload task. It
 * collects UploadCenter.tasks as Compose state, so each new list emitted by that flow recomposes
 * the counters and the rows together. The top bar closes the screen through the caller's onClose
 * callback and can ask UploadCenter to clear finished tasks. Each row maps the task's UploadState
 * to an icon and to a text label from stateLabel.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.dorvaria.greatcloud.sync.UploadCenter
import es.dorvaria.greatcloud.sync.UploadState
import es.dorvaria.greatcloud.ui.theme.BrandAccent
import es.dorvaria.greatcloud.ui.theme.BrandSurface
import es.dorvaria.greatcloud.ui.theme.Danger
import es.dorvaria.greatcloud.ui.theme.Success

/**
 * Cola de subidas: métricas y estado por archivo que se actualizan en vivo
 * desde el UploadCenter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadQueueScreen(onClose: () -> Unit) {
    // collectAsState subscribes for as long as this composable is in the composition, and every
    // emitted list replaces the whole snapshot read below.
    val tasks by UploadCenter.tasks.collectAsState()
    // The "En cola" figure counts QUEUED and UPLOADING together; SKIPPED tasks are counted in none
    // of the three figures, so the three totals can add up to fewer than tasks.size.
    val enCola = tasks.count { it.state == UploadState.QUEUED || it.state == UploadState.UPLOADING }
    val listos = tasks.count { it.state == UploadState.DONE }
    val errores = tasks.count { it.state == UploadState.FAILED }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Subidas") },
            navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, "Cerrar") } },
            actions = {
                TextButton(onClick = { UploadCenter.clearFinished() }) { Text("Limpiar terminadas") }
            })
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The metric card stays visible even when the list is empty, in which case it shows 0,
            // 0 and 0.
            Card(Modifier.fillMaxWidth().padding(12.dp),
                colors = CardDefaults.cardColors(containerColor = BrandSurface)) {
                Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    Metric("En cola", "$enCola", BrandAccent)
                    Metric("Subidos", "$listos", Success)
                    Metric("Errores", "$errores", Danger)
                }
            }
            // An empty list shows a centred placeholder instead of an empty LazyColumn.
            if (tasks.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.CloudUpload, null, Modifier.size(56.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(10.dp))
                        Text("No hay subidas en curso",
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            } else {
                LazyColumn(contentPadding = PaddingValues(12.dp)) {
                    // Keying by t.key lets Compose keep each row's state when tasks reorder or
                    // change. Compose rejects duplicate keys, so every task's key must be unique
                    // within the list.
                    items(tasks, key = { it.key }) { t ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // The else branch can only be QUEUED, because stateLabel's exhaustive
                            // when shows that UploadState has exactly five constants.
                            when (t.state) {
                                UploadState.DONE -> Icon(Icons.Filled.CheckCircle, null, tint = Success)
                                UploadState.FAILED -> Icon(Icons.Filled.Error, null, tint = Danger)
                                UploadState.UPLOADING -> CircularProgressIndicator(Modifier.size(22.dp),
                                    strokeWidth = 2.dp)
                                UploadState.SKIPPED -> Icon(Icons.Filled.SkipNext, null,
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                else -> Icon(Icons.Filled.HourglassEmpty, null,
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Spacer(Modifier.width(12.dp))
                            // weight(1f) gives the text the width left over after the icon and
                            // spacer, so long names are cut with an ellipsis instead of pushing
                            // the row wider.
                            Column(Modifier.weight(1f)) {
                                Text(t.name, fontWeight = FontWeight.Medium, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis)
                                // The error text is appended only when it is not null. For
                                // example, FAILED with error "timeout" reads "Error • timeout",
                                // while DONE with a null error reads just "Completado".
                                Text(buildString {
                                    append(stateLabel(t.state))
                                    t.error?.let { append(" • $it") }
                                }, style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // The divider sits inside each item, so the last row gets one as well.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                    }
                }
            }
        }
    }
}

/**
 * Draws one counter with its number in bold above a smaller muted caption. The number takes the
 * colour passed in, which is the only visual difference between the three counters.
 */
@Composable
private fun Metric(label: String, value: String, color: Color) {
    Column {
        Text(value, color = color,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold)
        Text(label, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The when has no else branch, so adding a constant to UploadState stops this from compiling until
 * the new constant is given a label.
 */
private fun stateLabel(s: UploadState): String = when (s) {
    UploadState.QUEUED -> "En cola"
    UploadState.UPLOADING -> "Subiendo..."
    UploadState.DONE -> "Completado"
    UploadState.FAILED -> "Error"
    UploadState.SKIPPED -> "Ya existia"
}
