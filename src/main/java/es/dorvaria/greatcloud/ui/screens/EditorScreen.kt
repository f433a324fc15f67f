package es.dorvaria.greatcloud.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import es.dorvaria.greatcloud.data.api.FileDto
import java.io.ByteArrayOutputStream

/** Editor de fotos: brillo, contraste y saturacion, guardado como una subida nueva. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(file: FileDto, imageUrl: String, onClose: () -> Unit, onSave: (ByteArray, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val base = remember { mutableStateOf<Bitmap?>(null) }
    var loading by remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    // Neutral values: the photo is shown and saved unchanged until a slider moves.
    val brightness = remember { mutableStateOf(0f) }
    val contrast = remember { mutableStateOf(1f) }
    val saturation = remember { mutableStateOf(1f) }
    LaunchedEffect(imageUrl) {
        base.value = loadBitmap(context, imageUrl)
        loading = false
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Editar") },
                navigationIcon = { EditorScreenCloseButton(onClose) },
                actions = { EditorTopBarActions(scope, file, onSave, base, saving, brightness, contrast, saturation) }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(16.dp)) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                val bmp = base.value
                when {
                    loading -> CircularProgressIndicator()
                    bmp == null -> Text("No se pudo cargar la foto", color = MaterialTheme.colorScheme.error)
                    else -> Image(
                        bmp.asImageBitmap(),
                        contentDescription = file.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.colorMatrix(
                            androidx.compose.ui.graphics.ColorMatrix(
                                editorColorMatrix(brightness.value, contrast.value, saturation.value).array
                            )
                        )
                    )
                }
            }
            EditorSlider("Brillo", brightness, -1f..1f)
            EditorSlider("Contraste", contrast, 0.5f..2f)
            EditorSlider("Saturacion", saturation, 0f..2f)
        }
    }
}

@Composable
private fun EditorSlider(label: String, value: MutableState<Float>, range: ClosedFloatingPointRange<Float>) {
    Text(label, style = MaterialTheme.typography.labelMedium)
    Slider(
        value = value.value,
        onValueChange = { value.value = it },
        valueRange = range,
        modifier = Modifier.semantics { contentDescription = label }
    )
}

/**
 * One matrix for the preview and the bake: saturation first, then contrast around mid grey, then
 * brightness as an offset of up to a full channel (brightness 1 adds 255).
 */
internal fun editorColorMatrix(brightness: Float, contrast: Float, saturation: Float): ColorMatrix {
    val matrix = ColorMatrix().apply { setSaturation(saturation) }
    val offset = (1f - contrast) * 128f + brightness * 255f
    matrix.postConcat(
        ColorMatrix(
            floatArrayOf(
                contrast, 0f, 0f, 0f, offset,
                0f, contrast, 0f, 0f, offset,
                0f, 0f, contrast, 0f, offset,
                0f, 0f, 0f, 1f, 0f,
            )
        )
    )
    return matrix
}

/** Applies the adjustments to a copy of [bmp] and returns it as JPEG bytes. */
internal fun bakeAndCompress(bmp: Bitmap, brightness: Float, contrast: Float, saturation: Float): ByteArray {
    val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
    val paint = Paint().apply {
        colorFilter = ColorMatrixColorFilter(editorColorMatrix(brightness, contrast, saturation))
    }
    Canvas(out).drawBitmap(bmp, 0f, 0f, paint)
    return ByteArrayOutputStream().use { stream ->
        out.compress(Bitmap.CompressFormat.JPEG, 92, stream)
        stream.toByteArray()
    }
}
