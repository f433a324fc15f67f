/*
 * Renders a home-screen widget with up to three recent image thumbnails. provideGlance first loads
 * the images through Coil from the repository's cached snapshot, adding the stored bearer token.
 * It then passes the finished bitmap list to WidgetBody for drawing. WidgetBody shows a hint when
 * the list is empty, otherwise a row of thumbnails, and any tap opens MainActivity.
 */
package es.dorvaria.greatcloud.widget

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import es.dorvaria.greatcloud.MainActivity
import es.dorvaria.greatcloud.data.CloudRepository

private val WidgetBg = Color(0xFF10182D)
internal val WidgetSurface = Color(0xFF1B2540)

/** Widget "Fotos recientes": las ultimas fotos que la app conoce, de su copia local de la portada. */
class RecentPhotosWidget : GlanceAppWidget() {
    // Images are loaded before provideContent, so the composition only ever sees a complete, fixed
    // list. No network work happens while the widget is being drawn.
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val bitmaps = recentBitmaps(context)
        provideContent { WidgetBody(bitmaps) }
    }

    /** Up to three of the newest images of the cached snapshot, loaded through the app's image loader. */
    internal suspend fun recentBitmaps(context: Context): List<Bitmap> {
        val repo = CloudRepository.get(context)
        val base = repo.baseUrl().trimEnd('/')
        // The stored token is sent as well, since a widget update may run before the app has made
        // any API call in this process.
        val token = repo.session.token()
        // A missing snapshot becomes an empty list. Non-image entries are filtered out before
        // take(3), so these are the first three images in snapshot order, each using its thumbnail
        // URL when present. Failed loads are dropped by mapNotNull, so fewer than three bitmaps
        // may come back. Hardware bitmaps are disabled so toBitmap returns pixels that can be
        // handed to the widget host.
        return repo.loadSnapshot()?.media.orEmpty().filter { it.kind == "image" }.take(3).mapNotNull { f ->
            val request = ImageRequest.Builder(context)
                .data(base + (f.thumbnailUrl ?: f.url))
                .size(192)
                .allowHardware(false)
                .apply { if (token != null) addHeader("Authorization", "Bearer $token") }
                .build()
            (Coil.imageLoader(context).execute(request) as? SuccessResult)?.drawable?.toBitmap()
        }
    }
}

@Composable
internal fun WidgetBody(bitmaps: List<Bitmap>) {
    // The click sits on the whole column, so tapping anywhere opens MainActivity with no
    // parameters.
    Column(
        GlanceModifier
            .fillMaxSize()
            .background(WidgetBg)
            .cornerRadius(18.dp)
            .padding(12.dp)
            .clickable(actionStartActivity<MainActivity>(actionParametersOf())),
    ) {
        Text(
            "GreatCloud",
            style = TextStyle(color = ColorProvider(Color.White), fontWeight = FontWeight.Bold),
        )
        Spacer(GlanceModifier.height(8.dp))

        // This branch covers no snapshot, no image entries, and every load failing.
        if (bitmaps.isEmpty()) {
            Box(GlanceModifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Abre la app para ver tus fotos",
                    style = TextStyle(color = ColorProvider(Color(0xFFA9B4D0))),
                )
            }
        } else {
            Row(GlanceModifier.fillMaxWidth()) {
                bitmaps.forEachIndexed { i, bmp ->
                    Image(
                        provider = ImageProvider(bmp),
                        contentDescription = null,
                        modifier = GlanceModifier
                            .size(64.dp)
                            .cornerRadius(12.dp)
                            .background(WidgetSurface),
                        contentScale = ContentScale.Crop,
                    )
                    // Spacers go only between images. Three thumbnails get two gaps, for 3×64 +
                    // 2×6 = 204dp.
                    if (i < bitmaps.size - 1) Spacer(GlanceModifier.width(6.dp))
                }
            }
        }
    }
}
