package com.music.bitchord.playback

import com.music.bitchord.data.discord.DiscordRPC

/**
 * Swallow exceptions on a [DiscordRPC.close] so they do not leak into the caller
 * during teardown.
 */
internal suspend fun closeRpcQuietly(wasUp: Boolean, rpc: DiscordRPC) {
    // When the connection never came up there is nothing to close, and close is skipped.
    if (!wasUp) return
    runCatching { rpc.close() }
}
