// Stand-in for the Kizzy library's gateway client (not served by any registry): a small Discord gateway
// client over the app's ktor websockets. It identifies (or resumes) after HELLO, heartbeats at the
// asked interval and sends presence updates once the session is READY.
package com.my.kizzy.gateway

import com.music.bitchord.data.Http
import com.my.kizzy.gateway.entities.Hello
import com.my.kizzy.gateway.entities.Identify
import com.my.kizzy.gateway.entities.OpCode
import com.my.kizzy.gateway.entities.Payload
import com.my.kizzy.gateway.entities.Presence
import com.my.kizzy.gateway.entities.Ready
import com.my.kizzy.gateway.entities.Resume
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.logging.Logger
import kotlin.random.Random

/** One gateway connection for [token], identifying with the client [properties]. */
class DiscordWebSocket(
    private val token: String,
    private val properties: JsonObject,
) : CoroutineScope {
    override val coroutineContext = SupervisorJob() + Dispatchers.IO

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    val logger: Logger = Logger.getLogger("DiscordWebSocket")

    private var socket: DefaultClientWebSocketSession? = null
    private var heartbeatJob: Job? = null
    private var sessionId: String? = null
    private var sequence: Int? = null
    private var resumeUrl: String? = null
    private val ready = MutableStateFlow(false)

    /** Why the gateway refused this session for good (e.g. a bad token); null while it may be tried. */
    private val refused = MutableStateFlow<String?>(null)

    fun isWebSocketConnected(): Boolean = socket?.isActive == true

    /** Opens the socket (the resume URL when a session can be resumed) and starts reading it. */
    suspend fun connect() {
        val base = resumeUrl?.takeIf { sessionId != null } ?: GATEWAY_URL
        ready.value = false
        val session = Http.client.webSocketSession("$base/?v=10&encoding=json")
        socket = session
        launch {
            runCatching { session.incoming.receiveAsFlow().collect(PayloadCollector(this@DiscordWebSocket)) }
            val reason = runCatching { session.closeReason.await() }.getOrNull()
            if (socket === session) {
                heartbeatJob?.cancel()
                ready.value = false
                socket = null
                logger.info("Gateway closed: $reason")
                if (reason != null && reason.code in REFUSED_CODES) refused.value = reason.message.ifBlank { "Closed ${reason.code}" }
            }
        }
    }

    /** Handles one payload from the gateway. */
    suspend fun onMessage(payload: Payload) {
        payload.s?.let { sequence = it }
        when (payload.op) {
            OpCode.HELLO -> {
                val hello = json.decodeFromJsonElement(Hello.serializer(), payload.d!!)
                heartbeatJob?.cancel()
                heartbeatJob = launch {
                    // The first beat is jittered, as the protocol asks.
                    delay((hello.heartbeatInterval * Random.nextDouble()).toLong())
                    while (isActive) {
                        heartbeat()
                        delay(hello.heartbeatInterval)
                    }
                }
                if (sessionId == null) identify() else resume()
            }
            OpCode.DISPATCH -> when (payload.t) {
                "READY" -> {
                    val readyData = json.decodeFromJsonElement(Ready.serializer(), payload.d!!)
                    sessionId = readyData.sessionId
                    resumeUrl = readyData.resumeGatewayUrl
                    ready.value = true
                }
                "RESUMED" -> ready.value = true
            }
            OpCode.HEARTBEAT -> heartbeat()
            OpCode.RECONNECT -> {
                ready.value = false
                closeSession(socket.also { socket = null })
                connect()
            }
            OpCode.INVALID_SESSION -> {
                sessionId = null
                sequence = null
                identify()
            }
            else -> Unit
        }
    }

    suspend fun identify() = send(OpCode.IDENTIFY, json.encodeToJsonElement(Identify.serializer(), Identify(token, properties)))

    suspend fun resume() = send(OpCode.RESUME, json.encodeToJsonElement(Resume.serializer(), Resume(token, sessionId!!, sequence)))

    suspend fun heartbeat() = send(OpCode.HEARTBEAT, sequence?.let { JsonPrimitive(it) } ?: JsonNull)

    /** Sends [presence], connecting first when needed; fails when the session is refused or never ready. */
    suspend fun sendActivity(presence: Presence) {
        if (!isWebSocketConnected()) connect()
        withTimeout(READY_TIMEOUT) {
            combine(ready, refused) { up, refusal -> readyGate(up) || refusal != null }.first { it }
        }
        refused.value?.let { throw IllegalStateException(it) }
        send(OpCode.PRESENCE_UPDATE, json.encodeToJsonElement(Presence.serializer(), presence))
    }

    /** Closes the connection; a later [connect] starts over. */
    suspend fun close() {
        heartbeatJob?.cancel()
        ready.value = false
        closeSession(socket.also { socket = null })
        coroutineContext.cancelChildren()
    }

    private suspend fun send(op: OpCode, data: JsonElement) {
        val text = json.encodeToString(Payload.serializer(), Payload(op, data))
        checkNotNull(socket) { "Gateway not connected" }.send(Frame.Text(text))
    }

    companion object {
        const val CLOSE_TIMEOUT = 5_000L
        private const val READY_TIMEOUT = 15_000L
        private const val GATEWAY_URL = "wss://gateway.discord.gg"

        /** Close codes after which the gateway must not be tried again with the same token. */
        private val REFUSED_CODES = setOf<Short>(4004, 4010, 4011, 4012, 4013, 4014)
    }
}
