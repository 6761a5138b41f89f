/*
 * Sends a composed effect to a vibrator, tagged as touch feedback through one shared attribute
 * set.
 */
package com.music.bitchord.ui.haptics

import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator

internal object TouchVibration {

    // Sends are tagged as touch feedback.
    private val attributes: VibrationAttributes =
        VibrationAttributes.Builder()
            .setUsage(VibrationAttributes.USAGE_TOUCH)
            .build()

    /**
     * Pairs the given effect with those shared attributes on every call.
     */
    fun send(vibrator: Vibrator, effect: VibrationEffect) {
        vibrator.vibrate(effect, attributes)
    }
}
