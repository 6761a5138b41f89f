package com.music.bitchord.ui.components

import androidx.compose.ui.Modifier

import dev.chrisbanes.haze.HazeEffectScope
import dev.chrisbanes.haze.HazeInputScale
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeEffect

/**
 * Wraps [hazeEffect] with [HazeInputScale.Fixed](0.33f) so the source
 * content is passed at lower resolution before blur.
 */
fun Modifier.optimizedHazeEffect(
    state: HazeState,
    style: HazeStyle = HazeStyle.Unspecified,
    block: (HazeEffectScope.() -> Unit)? = null,
): Modifier = this.hazeEffect(state, style) {
    // Blur runs on a copy at a third of the resolution, which cuts its cost; a block can still
    // override inputScale.
    inputScale = HazeInputScale.Fixed(0.33f)
    block?.invoke(this)
}
