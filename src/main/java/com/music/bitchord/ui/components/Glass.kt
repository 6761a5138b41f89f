package com.music.bitchord.ui.components

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.music.bitchord.ui.components.backdrop.backdrops.LayerBackdrop

/** The backdrop recorded from the whole app, which glass surfaces refract; null where none is recorded. */
val LocalAppBackdrop = staticCompositionLocalOf<LayerBackdrop?> { null }

/** Whether the listener wants the liquid-glass look. */
val LocalLiquidGlassEnabled = compositionLocalOf { true }

/**
 * A glass surface in [shape]: with liquid glass on (API 33+, where its shaders run) the app backdrop
 * is blurred and bent by a lens under a light tint; otherwise a plain translucent surface.
 */
@Composable
fun Modifier.liquidGlass(shape: Shape): Modifier {
    val backdrop = LocalAppBackdrop.current
    val surface = MaterialTheme.colorScheme.surface
    // The plain look is used when glass is turned off, when no backdrop is recorded, or below API
    // 33. It is a clipped 92%-opaque surface, matching the plain top bar.
    if (!LocalLiquidGlassEnabled.current || backdrop == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        return clip(shape).background(surface.copy(alpha = 0.92f))
    }
    // A light surface (luminance over 0.5) gets a 50% tint, and a dark one gets 35%.
    val tint = surface.copy(alpha = if (surface.luminance() > 0.5f) 0.5f else 0.35f)
    // The effects run in order: vibrancy, a 4dp blur, then the lens. Sizes are converted to pixels
    // at the current density.
    return drawBackdrop(
        backdrop = backdrop,
        shape = { shape },
        effects = {
            vibrancy()
            blur(4.dp.toPx())
            lens(16.dp.toPx(), 32.dp.toPx())
        },
        onDrawSurface = { drawRect(tint) },
    )
}

/** The colour of text and glyphs on glass. */
@Composable
fun glassContentColor(): Color = MaterialTheme.colorScheme.onBackground

/** The colour under the selected item on glass. */
@Composable
fun glassIndicatorColor(): Color = MaterialTheme.colorScheme.surfaceContainerHigh
