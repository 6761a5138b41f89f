package com.music.bitchord.playback

import com.music.bitchord.data.discord.DiscordRPC

/**
 * Close the RPC connection only when the presence was up. Failures are ignored.
 */
internal suspend fun closeRpcIfUp(wasUp: Boolean, rpc: DiscordRPC) {
    // Skipped when the presence was never up; a throwing close is swallowed.
    if (wasUp) runCatching { rpc.close() }
}
