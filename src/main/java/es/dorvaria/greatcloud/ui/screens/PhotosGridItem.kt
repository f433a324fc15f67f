/*
 * Draws one square grid cell for a photo or video: a cropped thumbnail fetched from the server,
 * with overlay icons for video, favorite and selected status. Selection is read from HomeUiState,
 * and every click goes back to the caller through onToggleSelect (with the file id) or onOpen
 * (with the grid index), so the cell changes no state itself.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.ui.HomeUiState
import es.dorvaria.greatcloud.ui.theme.BrandSurface

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyGridItemScope.PhotosGridItem(
    index: Int,
    f: FileDto,
    state: HomeUiState,
    serverBase: String,
    onToggleSelect: (Long) -> Unit,
    onOpen: (Int) -> Unit,
) {
    // Checked on each recomposition, so the overlay follows the caller's selectedIds set.
    val isSelected = state.selectedIds.contains(f.id)
    // Long press toggles selection; a tap toggles while selecting, otherwise opens the item.
    val onLongClick = remember(onToggleSelect, f) { { onToggleSelect(f.id) } }
    // State is a remember key, so the lambda is rebuilt when it changes and a tap reads the
    // current selectionActive rather than a stale one; index is a key because onOpen gets a
    // position, not an id.
    val onClick = remember(state, onToggleSelect, f, onOpen, index) {
        {
            if (state.selectionActive) {
                onToggleSelect(f.id)
            } else {
                onOpen(index)
            }
        }
    }
    // Padding is the outermost modifier, so the 3 dp gap lies outside the rounded, tinted tile and
    // outside the click area.
    Box(
        modifier = Modifier
            .padding(3.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(BrandSurface)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.TopStart,
    ) {
        AsyncImage(
            model = serverBase.trimEnd('/') + (f.thumbnailUrl ?: f.url),
            contentDescription = f.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Only the exact, case-sensitive kind "video" gets the play icon.
        if (f.kind == "video") {
            Icon(
                Icons.Filled.PlayCircle,
                contentDescription = "Video",
                tint = Color.White,
                modifier = Modifier.align(Alignment.Center).size(34.dp),
            )
        }
        if (f.favorite) {
            Icon(
                Icons.Filled.Star,
                contentDescription = "Favorito",
                tint = Color(0xFFFFD54F),
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp),
            )
        }
        // Children draw in order, so the translucent tint also covers the play and star icons, and
        // the check drawn last stays on top.
        if (isSelected) {
            Box(Modifier.fillMaxSize().background(Color(0x662E7DF6)))
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.align(Alignment.TopStart).padding(4.dp).size(22.dp),
            )
        }
    }
}
