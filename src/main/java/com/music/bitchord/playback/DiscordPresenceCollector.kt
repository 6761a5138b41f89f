package com.music.bitchord.playback

import kotlinx.coroutines.flow.FlowCollector

/**
 * Pushes the Discord presence whenever the combined values change while the player is playing.
 */
internal class DiscordPresenceCollector(private val service: PlaybackService) : FlowCollector<List<Any?>> {
    /**
     * The values themselves are ignored; any change just triggers a fresh push.
     */
    override suspend fun emit(value: List<Any?>) {
        val player = service.player
        if (player?.isPlaying == true) service.pushDiscordPresence(player)
    }
}
