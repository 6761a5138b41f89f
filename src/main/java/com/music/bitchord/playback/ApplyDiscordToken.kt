/*
 * Cancels any pending presence update, closes the previous RPC client on the IO dispatcher and
 * clears it. A null token leaves no client; otherwise a new client is created and presence is
 * pushed if already playing.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.discord.DiscordRPC
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Replace or tear down the Discord RPC client. */
internal suspend fun PlaybackService.applyDiscordToken(token: String?) {
    discordUpdateJob?.cancel()
    val previous = discordRpc
    if (previous != null) {
        val wasUp = discordPresenceUp
        discordPresenceUp = false
        // NonCancellable lets the time-bounded close finish even if this coroutine is cancelled in
        // the meantime.
        withContext(Dispatchers.IO + NonCancellable) {
            closeDiscordAfterTimeout(wasUp, previous)
        }
    }
    discordRpc = null
    if (token == null) return

    discordRpc = DiscordRPC(this, token)
    val player = player
    if (player?.isPlaying == true) pushDiscordPresence(player)
}
