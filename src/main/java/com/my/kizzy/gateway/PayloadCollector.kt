/*
 * Decodes each text frame from the gateway into a Payload and passes it to
 * DiscordWebSocket.onMessage, ignoring non-text frames and logging payloads that fail.
 */
package com.my.kizzy.gateway

import com.my.kizzy.gateway.entities.Payload
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.flow.FlowCollector

internal class PayloadCollector(
    private val socket: DiscordWebSocket
) : FlowCollector<Frame> {
    override suspend fun emit(value: Frame) {
        if (value !is Frame.Text) return
        val text = value.readText()
        // Errors from decoding or from onMessage are caught and logged here, so one bad frame does
        // not end the collection.
        runCatching {
            socket.onMessage(socket.json.decodeFromString(Payload.serializer(), text))
        }.onFailure { error ->
            socket.logger.warning("Gateway: bad payload: ${error.message}")
        }
    }
}
