/*
 * Draws a close icon button that calls onClose when tapped; the white icon sits on a rounded
 * GlassSearchFill background.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.dorvaria.greatcloud.ui.theme.GlassSearchFill

@Composable
internal fun EditorScreenCloseButton(onClose: () -> Unit) {
    IconButton(onClick = onClose) {
        // Background is applied before padding, so the fill also covers the 4dp padding around the
        // icon; the string is the icon's accessibility description.
        Icon(
            Icons.Default.Close, "Cerrar", tint = Color.White,
            modifier = Modifier.background(GlassSearchFill, RoundedCornerShape(12.dp)).padding(4.dp)
        )
    }
}
