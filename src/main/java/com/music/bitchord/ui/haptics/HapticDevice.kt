package com.music.bitchord.ui.haptics

import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import androidx.annotation.RequiresApi

/**
 * A vibrator able to play the app's haptics: one that has the tick and click primitives, on API 33+
 * where touch-tagged compositions can be sent.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal class HapticDevice private constructor(private val vibrator: Vibrator) {

    /**
     * The whole rhythm goes out as one composition, sent through TouchVibration.
     */
    fun play(haptic: Haptic) {
        TouchVibration.send(vibrator, Primitives.compose(rhythmOf(haptic)))
    }

    companion object {
        /** The device's vibrator, or null when it is missing, lacks the primitives or the API is older. */
        fun of(context: Context): HapticDevice? {
            // Checked first, so the later calls and the class itself are only reached on API 33
            // and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
            val vibrator = context.getSystemService(VibratorManager::class.java)?.defaultVibrator ?: return null
            if (!vibrator.hasVibrator() || !Primitives.supportedBy(vibrator)) return null
            return HapticDevice(vibrator)
        }
    }
}
