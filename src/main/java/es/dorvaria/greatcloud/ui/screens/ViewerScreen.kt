/*
 * Shows a list of files full screen in a horizontal pager with one file per page, and picks for
 * each page either a stored offline copy or a server URL. Images go to ZoomableImage, which
 * handles pinch zoom and pan but lets one-finger swipes reach the pager. Videos go to VideoPlayer,
 * which builds an ExoPlayer per source and sends a bearer header only for remote streams. A
 * translucent top bar tracks the current page and passes its FileDto to the caller's favorite,
 * share, edit, offline and delete callbacks, so the screen itself changes nothing.
 */
package es.dorvaria.greatcloud.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import es.dorvaria.greatcloud.data.OfflineStore
import es.dorvaria.greatcloud.data.api.FileDto
import java.io.File

/** Pager deslizable entre archivos, con zoom, reproductor de vídeo y acciones. */
@Composable
fun ViewerScreen(
    media: List<FileDto>,
    index: Int,
    serverBase: String,
    token: String?,
    onClose: () -> Unit,
    onDelete: (FileDto) -> Unit,
    onEdit: (FileDto) -> Unit,
    onFavorite: (FileDto) -> Unit = {},
    onShare: (FileDto) -> Unit = {},
    onOffline: (FileDto) -> Unit = {},
) {
    // An empty list closes the screen during composition and stops, because coerceIn(0, -1) below
    // would throw on the empty range.
    if (media.isEmpty()) { onClose(); return }
    // Out-of-range indexes are clamped, so index 7 with 5 files opens page 4. The page count
    // lambda reads media.size, so the pager follows the list it is given.
    val pager = rememberPagerState(initialPage = index.coerceIn(0, media.size - 1)) { media.size }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val ctx = LocalContext.current
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
            val f = media[page]
            // The lookup is done per page by id, and an existing local copy always wins over the
            // network.
            val local = OfflineStore.localPathIfExists(ctx, f.id)
            // Trailing slashes are stripped from the base, so "host/" and "host" give the same
            // prefix, and f.url is appended as it is.
            val url = serverBase.trimEnd('/') + f.url
            if (f.kind == "video") {
                val src = local?.let { Uri.fromFile(File(it)).toString() } ?: url
                // The token is passed only for remote sources, so a local file is opened with no
                // Authorization header.
                VideoPlayer(src, if (local != null) null else token)
            } else {
                // Coil gets a File for offline copies and the URL string otherwise.
                val model = if (local != null) File(local) else url
                ZoomableImage(model)
            }
        }
        // getOrNull keeps the bar from throwing if the list shrinks below the pager's current
        // page. With null, the title is empty and no actions are shown.
        val cur = media.getOrNull(pager.currentPage)
        TopAppBar(
            title = { Text(cur?.name ?: "", color = Color.White, maxLines = 1) },
            navigationIcon = { IconButton(onClose) { Icon(Icons.Default.Close, "Cerrar", tint = Color.White) } },
            actions = {
                if (cur != null) {
                    // The star's fill and colour come from cur.favorite, so they change only when
                    // the caller passes updated media.
                    IconButton({ onFavorite(cur) }) { Icon(if (cur.favorite) Icons.Default.Star else Icons.Default.StarBorder, "Favorito", tint = if (cur.favorite) Color(0xFFFFD54F) else Color.White) }
                    IconButton({ onShare(cur) }) { Icon(Icons.Default.Share, "Compartir", tint = Color.White) }
                    // Every menu item closes the menu before it calls its callback.
                    var moreOpen by remember { mutableStateOf(false) }
                    Box {
                        IconButton({ moreOpen = true }) { Icon(Icons.Default.MoreVert, "Más", tint = Color.White) }
                        DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                            DropdownMenuItem(text = { Text("Editar") }, onClick = { moreOpen = false; onEdit(cur) })
                            DropdownMenuItem(text = { Text("Disponible sin conexión") }, onClick = { moreOpen = false; onOffline(cur) })
                            DropdownMenuItem(text = { Text("Eliminar") }, onClick = { moreOpen = false; onDelete(cur) })
                        }
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0x88000000), titleContentColor = Color.White),
        )
    }
}

@Composable
private fun ZoomableImage(model: Any) {
    var scale by remember { mutableStateOf(1f) }
    var offX by remember { mutableStateOf(0f) }
    var offY by remember { mutableStateOf(0f) }
    Box(
        Modifier.fillMaxSize().pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false starts the gesture even when the pager has already
                // consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                // The loop runs until every pointer is lifted, so a pinch is handled as one
                // gesture.
                do {
                    val event = awaitPointerEvent()
                    // One finger on an unzoomed image is left to the pager, so it swipes between files.
                    if (event.changes.size < 2 && scale <= 1f) continue
                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()
                    // Zoom is kept between 1 and 5. For example, scale 4 times a zoom of 1.5 gives
                    // 6, which is stored as 5.
                    scale = (scale * zoom).coerceIn(1f, 5f)
                    // Pan builds up with no bounds while zoomed. Back at scale 1 the offsets
                    // reset, so the image recentres.
                    if (scale > 1f) { offX += pan.x; offY += pan.y } else { offX = 0f; offY = 0f }
                    // Consuming the moved changes stops the pager from scrolling while a zoom or
                    // pan is in progress.
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                } while (event.changes.any { it.pressed })
            }
        },
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = scale; scaleY = scale; translationX = offX; translationY = offY },
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun VideoPlayer(url: String, token: String?) {
    val ctx = LocalContext.current
    // The player is rebuilt only when url changes, because the token is not a key of remember.
    val player = remember(url) {
        val ds = DefaultHttpDataSource.Factory()
        // A blank or null token adds no header to the HTTP requests.
        if (!token.isNullOrBlank()) ds.setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
        ExoPlayer.Builder(ctx).setMediaSourceFactory(DefaultMediaSourceFactory(ds)).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            // The player is prepared but does not start, so playback waits for the PlayerView
            // controls.
            prepare(); playWhenReady = false
        }
    }
    // The player is released when it leaves composition or when a new url replaces it.
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = Modifier.fillMaxSize())
}
