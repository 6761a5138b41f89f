/*
 * Sets the volume animatable immediately, cancelling any animation that is running.
 */
package com.music.bitchord.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun snapVolumeTo(
    volume: Animatable<Float, AnimationVector1D>,
    value: Float,
) = volume.snapTo(value)
