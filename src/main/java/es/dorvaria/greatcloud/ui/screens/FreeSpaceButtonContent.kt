/*
 * Supplies the inner content of a button as a function object taking RowScope. It shows either a
 * progress spinner or an icon followed by a label. Because scanningFree is read during
 * composition, flipping that state recomposes the button and swaps the content.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Contenido del botón "Liberar espacio" de `SettingsTab`: mientras escanea
 * muestra un spinner; si no, el icono y la etiqueta.
 */
internal class FreeSpaceButtonContent(
    private val scanningFree: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(row: RowScope) {
        // with(row) makes RowScope the receiver, as a composable lambda with a RowScope receiver
        // would, so RowScope-only modifiers are available to the children.
        with(row) {
            if (scanningFree.value) {
                // Sized at 20dp with a 2dp stroke and tinted onPrimary, which the theme maps to
                // TextMain.
                CircularProgressIndicator(
                    Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                // The content description is null because the Text beside the icon already labels
                // the button.
                Icon(Icons.Filled.DeleteSweep, null)
                Spacer(Modifier.width(8.dp))
                Text("Liberar espacio")
            }
        }
    }
}
