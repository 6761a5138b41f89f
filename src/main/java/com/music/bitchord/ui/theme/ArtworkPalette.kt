package com.music.bitchord.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.ColorUtils
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The colours of a page tinted by its artwork: [accent] is the artwork's most colourful tone,
 * made readable on [background]; the rest follow the theme.
 */
@Immutable
data class ArtworkPalette(
    val background: Color,
    val onBackground: Color,
    val onBackgroundVariant: Color,
    val accent: Color,
    val divider: Color,
) {
    companion object {
        /** The palette of [scheme] with [accent] (the scheme's primary when null). */
        fun of(scheme: ColorScheme, accent: Color? = null): ArtworkPalette = ArtworkPalette(
            background = scheme.background,
            onBackground = scheme.onBackground,
            onBackgroundVariant = scheme.onSurfaceVariant,
            accent = accent ?: scheme.primary,
            divider = scheme.outlineVariant,
        )
    }
}

/**
 * The palette of the artwork at [artworkUrl]: the theme's palette at first, tinted once the image
 * has been read.
 */
@Composable
fun rememberArtworkPalette(artworkUrl: String?): ArtworkPalette {
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    // Reset to null for each new URL, so new artwork shows the theme accent until its own colour
    // is read.
    var accent by remember(artworkUrl) { mutableStateOf<Color?>(null) }
    // Re-run when the background changes too, because the accent's lightness depends on a dark or
    // light background.
    LaunchedEffect(artworkUrl, scheme.background) {
        if (artworkUrl == null) return@LaunchedEffect
        // A 48-pixel decode keeps the pixel loop short; hardware bitmaps cannot be read by
        // getPixels, so they are turned off.
        val request = ImageRequest.Builder(context).data(artworkUrl).size(48).allowHardware(false).build()
        // A failed load leaves the theme accent.
        val image = SingletonImageLoader.get(context).execute(request).image ?: return@LaunchedEffect
        accent = withContext(Dispatchers.Default) { accentOf(image.toBitmap(), scheme.background.luminance() < 0.5f) }
    }
    return remember(scheme, accent) { ArtworkPalette.of(scheme, accent) }
}

/**
 * The mean of the saturated pixels of [bitmap] (all pixels when none is), its lightness moved so it
 * reads on a dark or light background; null for a grey image.
 */
private fun accentOf(bitmap: android.graphics.Bitmap, dark: Boolean): Color? {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val hsl = FloatArray(3)
    // Keeps pixels with saturation above 0.3 and lightness between 0.15 and 0.85, dropping greys,
    // near-blacks and near-whites.
    val saturated = pixels.filter { ColorUtils.colorToHSL(it, hsl); hsl[1] > 0.3f && hsl[2] in 0.15f..0.85f }
    // Falls back to every pixel; returns null only for an empty bitmap.
    val chosen = saturated.ifEmpty { pixels.toList() }.ifEmpty { return null }
    // Integer mean per channel; e.g. reds of 200 and 101 average to 150.
    val r = chosen.sumOf { android.graphics.Color.red(it) } / chosen.size
    val g = chosen.sumOf { android.graphics.Color.green(it) } / chosen.size
    val b = chosen.sumOf { android.graphics.Color.blue(it) } / chosen.size
    ColorUtils.RGBToHSL(r, g, b, hsl)
    // A mean this grey (saturation under 0.15) leaves the theme accent.
    if (hsl[1] < 0.15f) return null
    // On a dark background lightness is at least 0.6; on a light one it is at most 0.45.
    hsl[2] = if (dark) hsl[2].coerceAtLeast(0.6f) else hsl[2].coerceAtMost(0.45f)
    return Color(ColorUtils.HSLToColor(hsl))
}
