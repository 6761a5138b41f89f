/*
 * Exposes the service's adoptPlayer as a callback taking two ExoPlayer instances.
 */
package com.music.bitchord.playback

import androidx.media3.exoplayer.ExoPlayer

internal fun PlaybackService.adoptPlayerCallback(): (ExoPlayer, ExoPlayer) -> Unit = this::adoptPlayer
