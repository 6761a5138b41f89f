// Stand-in for Discord: the gateway websocket (gateway.discord.gg: HELLO, IDENTIFY -> READY with the
// catalogue user or close 4004 for another token, heartbeat ACK, RESUME, presence updates recorded) and
// the REST users/@me (discord.com/api/v10), which answers 401 for any token but the catalogue's.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** What the Discord stand-in saw: every presence update (its data) and the sessions handed out. */
class DiscordState {
    val presences = CopyOnWriteArrayList<JsonObject>()
    val sessions = CopyOnWriteArrayList<String>()
}

private fun StandIn.user(): JsonObject = with(catalogue.discord) {
    buildJsonObject { put("id", userId); put("username", username); put("global_name", globalName); put("avatar", avatar); put("discriminator", "0") }
}

fun Route.discord(standIn: StandIn) {
    forHost("gateway.discord.gg") {
        webSocket("/") {
            var seq = 0
            var identified = false
            suspend fun dispatch(event: String, data: JsonObject) =
                send(Frame.Text(buildJsonObject { put("op", 0); put("t", event); put("s", ++seq); put("d", data) }.toString()))
            send(Frame.Text(buildJsonObject { put("op", 10); putJsonObject("d") { put("heartbeat_interval", 41250) } }.toString()))
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                // A frame that is not valid JSON throws here and drops the socket, whereas Discord
                // closes with 4002.
                val payload = standInJson.parseToJsonElement(frame.readText()).jsonObject
                val data = payload["d"]
                when (payload["op"]?.jsonPrimitive?.int) {
                    1 -> send(Frame.Text("""{"op":11}"""))
                    // A second IDENTIFY on a connection that has already identified is accepted
                    // here, whereas Discord closes the connection with 4005.
                    2, 6 -> {
                        val d = data!!.jsonObject
                        if (d["token"]?.jsonPrimitive?.content != standIn.catalogue.discord.token) {
                            close(CloseReason(4004, "Authentication failed."))
                            return@webSocket
                        }
                        val resumed = d["session_id"]?.jsonPrimitive?.content
                        when {
                            resumed == null -> {
                                val session = UUID.randomUUID().toString().replace("-", "")
                                standIn.discordState.sessions += session
                                dispatch("READY", buildJsonObject {
                                    put("v", 10); put("user", standIn.user()); put("session_id", session)
                                    put("resume_gateway_url", "wss://gateway.discord.gg")
                                })
                            }
                            // A known session is resumed at once and the seq sent with RESUME is
                            // never read, whereas Discord first replays the dispatches missed
                            // since that seq and only then sends RESUMED.
                            resumed in standIn.discordState.sessions -> dispatch("RESUMED", JsonObject(emptyMap()))
                            else -> send(Frame.Text(buildJsonObject { put("op", 9); put("d", JsonPrimitive(false)) }.toString()))
                        }
                        identified = resumed == null || resumed in standIn.discordState.sessions
                    }
                    3 -> {
                        if (!identified) {
                            close(CloseReason(4003, "Not authenticated."))
                            return@webSocket
                        }
                        standIn.discordState.presences += data!!.jsonObject
                    }
                    else -> {
                        close(CloseReason(4001, "Unknown opcode."))
                        return@webSocket
                    }
                }
            }
        }
    }
    forHost("discord.com") {
        get("/api/v10/users/@me") {
            if (call.request.headers[HttpHeaders.Authorization] != standIn.catalogue.discord.token) {
                call.respondText("""{"message": "401: Unauthorized", "code": 0}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
                return@get
            }
            call.respondText(standIn.user().toString(), ContentType.Application.Json)
        }
    }
}
