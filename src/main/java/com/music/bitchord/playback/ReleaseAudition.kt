/*
 * Releases this ExoPlayer; the suspend modifier adds no suspension point here.
 */
package com.music.bitchord.playback

import androidx.media3.exoplayer.ExoPlayer

internal suspend fun ExoPlayer.releaseAudition() {
    release()
}
