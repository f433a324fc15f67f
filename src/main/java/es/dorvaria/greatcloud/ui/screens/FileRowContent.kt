/*
 * Draws the inside of one file row as a composable that takes a ColumnScope. The row shows a
 * status icon, then the file name and its formatted size, and finally a delete button when
 * selection mode is off. The icon follows the selected flag, while the button follows
 * state.selectionActive; the two are read separately. A tap on the button goes through
 * FileDeleteAction, which hands the file id to onDelete.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.ui.HomeUiState
import es.dorvaria.greatcloud.ui.theme.BrandAccent
import es.dorvaria.greatcloud.ui.theme.BrandPrimary

// Contenido de la fila de archivo; se muestra dentro de una Card.
class FileRowContent(
    private val selected: Boolean,
    private val state: HomeUiState,
    private val onDelete: (Long) -> Unit,
    private val file: FileDto
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The 14.dp padding sits on this Row, so it lies inside whatever container hosts this
        // content.
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icono
            if (selected) {
                // Selected rows show a check mark in the primary brand colour. The null
                // contentDescription leaves the icon without a spoken label.
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = BrandPrimary
                )
            } else {
                Icon(
                    Icons.Default.InsertDriveFile,
                    contentDescription = null,
                    tint = BrandAccent
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the icon, spacer and
            // button, so the button sits at the end of the row.
            Column(Modifier.weight(1f)) {
                // A name wider than that space is cut to one line ending in an ellipsis.
                Text(
                    file.name,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    humanSize(file.sizeBytes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // While selection mode is on, no delete button is drawn, so deleting a single file is
            // only offered outside it.
            if (!state.selectionActive) {
                IconButton(onClick = FileDeleteAction(onDelete, file)) {
                    Icon(Icons.Default.Delete, contentDescription = "Borrar")
                }
            }
        }
    }
}
