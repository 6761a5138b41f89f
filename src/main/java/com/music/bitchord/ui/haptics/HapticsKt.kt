/*
 * Supplies a Compose-remembered Haptics and maps each Haptic intention to its ordered list of
 * beats. rememberHaptics must run inside composition to read the context. rhythmOf is the single
 * place where the feel of each intention is tuned.
 */
@file:JvmName("HapticsKt")

package com.music.bitchord.ui.haptics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberHaptics(): Haptics {
    val context = LocalContext.current
    // Keyed on the context, so recomposition reuses the same Haptics and a new one is built only
    // when the context changes.
    return remember(context) { Haptics(context) }
}

/**
 * Exhaustive when without else, so a new Haptic entry won't compile until it gets a rhythm; every
 * first gap is 0.
 */
internal fun rhythmOf(haptic: Haptic): List<Beat> = when (haptic) {
    Haptic.Tick -> listOf(Beat(Beat.Kind.Tick, 0.35f, 0L))
    Haptic.Tap -> listOf(Beat(Beat.Kind.Click, 0.5f, 0L))
    Haptic.Select -> listOf(
        Beat(Beat.Kind.Tick, 0.4f, 0L),
        Beat(Beat.Kind.Click, 0.75f, 18L),
    )
    Haptic.ToggleOn -> listOf(
        Beat(Beat.Kind.Tick, 0.4f, 0L),
        Beat(Beat.Kind.Click, 0.9f, 14L),
    )
    Haptic.ToggleOff -> listOf(
        Beat(Beat.Kind.Click, 0.75f, 0L),
        Beat(Beat.Kind.Tick, 0.3f, 14L),
    )
    // Rises 0.4 → 0.55 → 0.7 with 16 ms gaps; SkipPrevious plays the same steps in reverse.
    Haptic.SkipNext -> listOf(
        Beat(Beat.Kind.Tick, 0.4f, 0L),
        Beat(Beat.Kind.Tick, 0.55f, 16L),
        Beat(Beat.Kind.Click, 0.7f, 16L),
    )
    Haptic.SkipPrevious -> listOf(
        Beat(Beat.Kind.Click, 0.7f, 0L),
        Beat(Beat.Kind.Tick, 0.55f, 16L),
        Beat(Beat.Kind.Tick, 0.4f, 16L),
    )
    Haptic.Resume -> listOf(
        Beat(Beat.Kind.LowTick, 0.5f, 0L),
        Beat(Beat.Kind.Click, 0.85f, 22L),
    )
    Haptic.Pause -> listOf(
        Beat(Beat.Kind.Click, 0.85f, 0L),
        Beat(Beat.Kind.LowTick, 0.4f, 22L),
    )
    Haptic.Expand -> listOf(
        Beat(Beat.Kind.Tick, 0.3f, 0L),
        Beat(Beat.Kind.Tick, 0.45f, 12L),
        Beat(Beat.Kind.Click, 0.6f, 12L),
    )
}
