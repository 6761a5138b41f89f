// Stand-in for ListenBrainz (api.listenbrainz.org): POST /1/submit-listens with the catalogue user's
// token ("Authorization: Token ..."), checked like the service does, each accepted listen recorded.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CopyOnWriteArrayList

/** What the ListenBrainz stand-in saw: each accepted listen, as submitted, with its listen type. */
class ListenBrainzState {
    data class Listen(val user: String, val listenType: String, val listen: JsonObject)

    val listens = CopyOnWriteArrayList<Listen>()
}

private suspend fun RoutingCall.listenBrainzError(status: HttpStatusCode, message: String) =
    respondText("""{"code": ${status.value}, "error": "$message"}""", ContentType.Application.Json, status)

fun Route.listenBrainz(standIn: StandIn) = forHost("api.listenbrainz.org") {
    post("/1/submit-listens") {
        val account = standIn.catalogue.listenbrainz
        if (call.request.headers[HttpHeaders.Authorization] != "Token ${account.token}") {
            return@post call.listenBrainzError(HttpStatusCode.Unauthorized, "Invalid authorization token.")
        }
        val body = runCatching { standInJson.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
            ?: return@post call.listenBrainzError(HttpStatusCode.BadRequest, "Cannot parse JSON document.")
        val type = body["listen_type"]?.jsonPrimitive?.content
        if (type !in setOf("single", "playing_now", "import")) {
            return@post call.listenBrainzError(HttpStatusCode.BadRequest, "JSON document does not contain a valid listen_type key.")
        }
        val listens = body["payload"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        // An import of any size is accepted here, whereas ListenBrainz refuses more than 1000
        // listens in one request.
        if (listens.isEmpty() || (type != "import" && listens.size > 1)) {
            return@post call.listenBrainzError(HttpStatusCode.BadRequest, "JSON document contains a wrong number of listens.")
        }
        listens.forEach { listen ->
            val meta = listen["track_metadata"]?.jsonObject
            if (meta?.get("artist_name") == null || meta["track_name"] == null) {
                return@post call.listenBrainzError(HttpStatusCode.BadRequest, "JSON document does not contain required track_metadata.")
            }
            // Only the presence of listened_at is checked, whereas ListenBrainz also requires an
            // integer timestamp and rejects listened_at on playing_now listens.
            if (type != "playing_now" && listen["listened_at"] == null) {
                return@post call.listenBrainzError(HttpStatusCode.BadRequest, "JSON document does not contain the listened_at key.")
            }
        }
        listens.forEach { standIn.listenBrainzState.listens += ListenBrainzState.Listen(account.user, type!!, it) }
        call.respondText("""{"status": "ok"}""", ContentType.Application.Json)
    }
}
