package com.music.bitchord.ui.haptics

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

internal object Primitives {

    /**
     * Separate from `hasVibrator()`: a board can buzz and still lack the
     * primitives these effects are built from.
     */
    fun supportedBy(vibrator: Vibrator): Boolean =
        vibrator.areAllPrimitivesSupported(
            VibrationEffect.Composition.PRIMITIVE_TICK,
            VibrationEffect.Composition.PRIMITIVE_CLICK,
        )

    /**
     * Beats keep list order, and gapMs is cast to Int, which is what addPrimitive takes as its
     * delay.
     */
    fun compose(beats: List<Beat>): VibrationEffect {
        var builder = VibrationEffect.startComposition()
        for (beat in beats) {
            builder = builder.addPrimitive(
                beat.kind.primitiveId(),
                beat.scale,
                beat.gapMs.toInt(),
            )
        }
        return builder.compose()
    }

    /**
     * LowTick needs SDK S or later; before that it plays as a plain tick, so Resume and Pause lose
     * their low first or last beat there.
     */
    private fun Beat.Kind.primitiveId(): Int = when (this) {
        Beat.Kind.Tick -> VibrationEffect.Composition.PRIMITIVE_TICK
        Beat.Kind.Click -> VibrationEffect.Composition.PRIMITIVE_CLICK
        Beat.Kind.LowTick -> when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> VibrationEffect.Composition.PRIMITIVE_LOW_TICK
            // LOW_TICK is unavailable here; TICK stands in for it.
            else -> VibrationEffect.Composition.PRIMITIVE_TICK
        }
    }
}
