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

/**
 * Wakes the Discord client when the watched state changes and republishes the presence while playing.
 */
internal class DiscordWakeUpCollector(
    private val service: PlaybackService,
) : kotlinx.coroutines.flow.FlowCollector<Boolean?> {
    override suspend fun emit(value: Boolean?) {
        // A null value is ignored entirely: no wake-up and no presence push.
        if (value == null) return
        val rpc = service.discordRpc ?: return
        // Wake the Discord RPC client on the IO dispatcher, ignoring failures
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching { rpc.wakeUp() }
        }
        if (service.discordPresenceUp) {
            // Presence is republished only when a player exists and is playing.
            service.player?.let { p -> if (p.isPlaying) service.pushDiscordPresence(p) }
        }
    }
}
