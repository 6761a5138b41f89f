package com.music.bitchord.playback

import com.music.bitchord.data.discord.DiscordRPC
import kotlinx.coroutines.withTimeoutOrNull

/** Bound the Discord close with a time limit, then release the RPC regardless. */
internal suspend fun closeDiscordAfterTimeout(wasUp: Boolean, rpc: DiscordRPC) {
    // A hung close is abandoned after 3 seconds so closeRPC always runs.
    withTimeoutOrNull(3_000) { closeRpcIfUp(wasUp, rpc) }
    runCatching { rpc.closeRPC() }
}
