/*
 * Defines the dark brand palette as ARGB Color constants. Theme.kt maps most of them into the
 * Material scheme. BrandDark, Success and GlassSearchFill are not part of that scheme.
 */
package es.dorvaria.greatcloud.ui.theme

import androidx.compose.ui.graphics.Color

val BrandDark = Color(0xFF10182D)
val BrandBg = Color(0xFF0A1020)
val BrandSurface = Color(0xFF141D33)
val BrandSurface2 = Color(0xFF1B2645)
val BrandBorder = Color(0xFF243250)
val BrandPrimary = Color(0xFF2F6BFF)
val BrandAccent = Color(0xFF38BDF8)
val TextMain = Color(0xFFEEF2FF)
val TextDim = Color(0xFF9FABC9)
val Success = Color(0xFF34D399)
val Danger = Color(0xFFF87171)
/**
 * The alpha byte 0x33 is 51 of 255, which gives white at about 20% opacity.
 */
val GlassSearchFill = Color(0x33FFFFFF)
