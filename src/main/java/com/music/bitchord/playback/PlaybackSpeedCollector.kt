/*
 * Applies each emitted speed to both the main and spare players.
 */
package com.music.bitchord.playback

internal class PlaybackSpeedCollector(
    private val service: PlaybackService,
) : kotlinx.coroutines.flow.FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Speed changes are dropped while a crossfade is transitioning.
        if (service.crossfade?.isTransitioning() == true) return
        service.player?.setPlaybackSpeed(value)
        service.spare?.setPlaybackSpeed(value)
    }
}
