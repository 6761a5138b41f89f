package com.music.bitchord.ui.haptics

import android.content.Context

/**
 * Plays interaction haptics for the app.
 *
 * The haptic device is looked up on every play; nothing happens when there is none.
 */
class Haptics(context: Context) {

    /**
     * Held as the application context so a Haptics kept by a composable never pins an activity.
     */
    private val app = context.applicationContext

    /**
     * Looked up per call and skipped when null, so no play ever fails for lack of a device.
     */
    fun play(haptic: Haptic) {
        HapticDevice.of(app)?.play(haptic)
    }
}
