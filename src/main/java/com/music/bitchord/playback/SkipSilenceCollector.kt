/*
 * Copies each emitted skip-silence value onto the main and spare players, skipping whichever is
 * null.
 */
package com.music.bitchord.playback

internal class SkipSilenceCollector(
    private val service: PlaybackService,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.player?.skipSilenceEnabled = value
        service.spare?.skipSilenceEnabled = value
    }
}
