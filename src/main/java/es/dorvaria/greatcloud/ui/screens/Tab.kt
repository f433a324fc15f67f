/*
 * Defines the fixed set of three tabs in declaration order. Each tab pairs a Spanish label with a
 * filled Material icon, and its ordinal follows this order.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Tab(val label: String, val icon: ImageVector) {
    PHOTOS("Fotos", Icons.Filled.PhotoLibrary),
    FILES("Archivos", Icons.Filled.Folder),
    SETTINGS("Ajustes", Icons.Filled.Settings),
}
