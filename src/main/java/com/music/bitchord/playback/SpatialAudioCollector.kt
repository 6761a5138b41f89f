/*
 * Reapplies the service's spatial audio setting on every emission, without passing the emitted
 * flag.
 */
package com.music.bitchord.playback

import kotlinx.coroutines.flow.FlowCollector

internal class SpatialAudioCollector<T : Boolean>(
    private val service: PlaybackService
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        service.applySpatialAudioEnabled()
    }
}
