/*
 * Adds one card per FileDto to a lazy list, showing the file's name, size and an icon, and sends
 * taps and long presses to the caller's select and delete callbacks. Selection is read from
 * HomeUiState.selectedIds and never changed here. The caller must update that state through
 * onToggleSelect for the highlight, check icon and delete button to follow.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.ui.HomeUiState
import es.dorvaria.greatcloud.ui.theme.Danger
import es.dorvaria.greatcloud.ui.theme.BrandPrimary
import es.dorvaria.greatcloud.ui.theme.BrandSurface

internal fun LazyListScope.filesTabItems(
    items: List<FileDto>,
    state: HomeUiState,
    onToggleSelect: (Long) -> Unit,
    onDelete: (Long) -> Unit,
) {
    items(items) { f ->
        val isSelected = f.id in state.selectedIds
        // A plain tap calls onToggleSelect only while nothing is selected, while a long press
        // calls it at any time. For example, with {3} selected, tapping card 5 does nothing, but
        // long-pressing it calls onToggleSelect(5). Selected cards get a 25% alpha brand tint.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .combinedClickable(
                    onClick = {
                        if (state.selectedIds.isEmpty()) onToggleSelect(f.id)
                    },
                    onLongClick = {
                        onToggleSelect(f.id)
                    },
                ),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) BrandPrimary.copy(alpha = 0.25f) else BrandSurface,
            ),
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = when {
                        // The selection check takes precedence over the kind, so a selected
                        // directory shows the check rather than the folder.
                        isSelected -> Icons.Filled.CheckCircle
                        // Only the exact string "directory" picks the folder icon. Any other kind
                        // falls through to the document icon.
                        f.kind == "directory" -> Icons.Filled.Folder
                        else -> Icons.Filled.Description
                    },
                    contentDescription = null,
                    tint = BrandPrimary,
                    modifier = Modifier.size(36.dp),
                )
                Spacer(Modifier.width(12.dp))
                // A weight of 1 lets the text take the width left after the icon and spacer, which
                // keeps the delete button at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(f.name, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = humanSize(f.sizeBytes),
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.LightGray,
                    )
                }
                // The delete button is hidden whenever any id is selected, so a row offers
                // deletion only outside selection mode.
                if (state.selectedIds.isEmpty()) {
                    IconButton(onClick = {
                        onDelete(f.id)
                    }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Borrar", tint = Danger)
                    }
                }
            }
        }
    }
}
