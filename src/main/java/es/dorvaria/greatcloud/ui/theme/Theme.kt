/*
 * Wraps content in MaterialTheme using one fixed dark color scheme built from the brand palette,
 * together with the default Material 3 Typography.
 */
package es.dorvaria.greatcloud.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Any color slot not set here keeps its darkColorScheme default.
 */
private val GreatCloudColors = darkColorScheme(
    primary = BrandPrimary,
    onPrimary = TextMain,
    secondary = BrandAccent,
    onSecondary = BrandBg,
    background = BrandBg,
    onBackground = TextMain,
    surface = BrandSurface,
    onSurface = TextMain,
    surfaceVariant = BrandSurface2,
    onSurfaceVariant = TextDim,
    error = Danger,
    outline = BrandBorder,
)

@Composable
fun GreatCloudTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = GreatCloudColors,
        typography = Typography(),
        content = content,
    )
}
