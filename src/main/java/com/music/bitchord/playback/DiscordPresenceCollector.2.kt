package com.music.bitchord.playback

private class DiscordPresenceCollector(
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
