/*
 * Provides the editor's save action for a top bar row. It reads the base bitmap and the three
 * adjustment values from shared state and runs bakeAndCompress off the main thread. It then hands
 * the resulting bytes and a derived file name to onSave.
 */
package es.dorvaria.greatcloud.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import es.dorvaria.greatcloud.data.api.FileDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun RowScope.EditorTopBarActions(
    scope: CoroutineScope,
    file: FileDto,
    onSave: (ByteArray, String) -> Unit,
    base: MutableState<Bitmap?>,
    saving: MutableState<Boolean>,
    brightness: MutableState<Float>,
    contrast: MutableState<Float>,
    saturation: MutableState<Float>
) {
    // Stays disabled until a base bitmap is loaded and while a save is running, which blocks a
    // second save.
    TextButton(
        enabled = base.value != null && !saving.value,
        onClick = {
            val bmp = base.value
            if (bmp != null) {
                // Set before launching, so the button disables and its label changes at once.
                saving.value = true
                scope.launch {
                    val bytes = withContext(Dispatchers.IO) {
                        bakeAndCompress(bmp, brightness.value, contrast.value, saturation.value)
                    }
                    // Drops the last extension and forces .jpg, so "foto.png" gives
                    // "editada_foto.jpg"; a name with no dot is kept whole.
                    onSave(bytes, "editada_${file.name.substringBeforeLast('.')}.jpg")
                }
            }
        }
    ) {
        Text(if (saving.value) "Guardando..." else "Guardar", color = Color.White)
    }
}
