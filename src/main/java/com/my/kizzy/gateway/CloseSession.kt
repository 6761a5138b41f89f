package com.my.kizzy.gateway

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.withTimeoutOrNull

/** Best-effort close of the websocket within CLOSE_TIMEOUT; does nothing when there is no socket. */
internal suspend fun closeSession(socket: DefaultClientWebSocketSession?) {
    withTimeoutOrNull(DiscordWebSocket.CLOSE_TIMEOUT) {
        // Close failures are swallowed by runCatching, so a socket that is already closed or
        // broken never throws out of here.
        runCatching { socket?.close(CloseReason(CloseReason.Codes.NORMAL, "Client closed")) }
    }
}
