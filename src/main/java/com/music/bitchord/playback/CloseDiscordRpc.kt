package com.music.bitchord.playback

import com.music.bitchord.data.discord.DiscordRPC
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Close a Discord RPC connection and tear down its IPC. The close is bounded to 3s so a
 * stuck close does not block the stop path.
 */
internal suspend fun closeDiscordRpc(wasUp: Boolean, rpc: DiscordRPC) {
    // If close times out or fails, closeRPC still runs, so the IPC teardown always happens.
    withTimeoutOrNull(3000L) { closeRpcQuietly(wasUp, rpc) }
    runCatching { rpc.closeRPC() }
}
