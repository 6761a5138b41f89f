/*
 * Scrolls a text offset left across its overflow at a steady speed, snaps it back, waits five
 * seconds and repeats until the calling coroutine is cancelled.
 */
package com.music.bitchord.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

internal suspend fun marqueeOffsetLoop(
    offsetX: Animatable<Float, AnimationVector1D>,
    travelPx: Int,
    density: Density,
    startDelayMillis: Long,
) {
    offsetX.snapTo(0f)
    // Text that fits starts no loop and stays at offset zero.
    if (travelPx <= 0) return

    with(density) {
        val pxPerMillis = 26.dp.toPx() / 1000f
        // At 26 dp per second and density 2, speed is 0.052 px/ms, so 104 px of travel takes 2000
        // ms. Very short travels are held to at least 400 ms.
        val scrollDurationMillis = (travelPx / pxPerMillis).roundToInt().coerceAtLeast(400)

        delay(startDelayMillis)
        while (true) {
            offsetX.animateTo(
                targetValue = -travelPx.toFloat(),
                animationSpec = tween(
                    durationMillis = scrollDurationMillis,
                    easing = LinearEasing,
                ),
            )
            offsetX.snapTo(0f)
            delay(5000L)
        }
    }
}
