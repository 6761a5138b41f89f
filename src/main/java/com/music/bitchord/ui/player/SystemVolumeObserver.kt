/*
 * On each content change, reads the music stream volume and stores it as a fraction of maxVolume
 * in shared state. A null audio manager makes each change a no-op.
 */
package com.music.bitchord.ui.player

import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import androidx.compose.runtime.MutableFloatState

internal class SystemVolumeObserver(
    private val audioManager: AudioManager?,
    private val maxVolume: Int,
    private val systemVolume: MutableFloatState,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        val manager = audioManager ?: return
        val current = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        writeSystemVolume(systemVolume, current / maxVolume.toFloat())
    }
}
