// Stand-in for the Last.fm web service (ws.audioscrobbler.com/2.0/): auth.getMobileSession with the
// real api_sig check (MD5 of the sorted parameters plus the catalogue secret) and the catalogue user's
// password, then track.updateNowPlaying and track.scrobble for the session keys it handed out, all
// recorded. Errors come as the service's numbered JSON errors.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** What the Last.fm stand-in saw: sessions by key (to the user), now-playing updates and scrobbles. */
class LastFmState {
    data class Track(val user: String, val artist: String, val track: String, val album: String?, val timestamp: Long?)

    val sessions = ConcurrentHashMap<String, String>()
    val nowPlaying = CopyOnWriteArrayList<Track>()
    val scrobbles = CopyOnWriteArrayList<Track>()
}

private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private suspend fun RoutingCall.lastfmError(code: Int, message: String) = respondText(
    buildJsonObject { put("error", code); put("message", message) }.toString(),
    ContentType.Application.Json,
    if (code == 4 || code == 9 || code == 13) HttpStatusCode.Forbidden else HttpStatusCode.BadRequest,
)

fun Route.lastfm(standIn: StandIn) = forHost("ws.audioscrobbler.com") {
    post("/2.0/") {
        val p: Parameters = call.receiveParameters()
        val account = standIn.catalogue.lastfm
        if (p["api_key"] != account.apiKey) return@post call.lastfmError(10, "Invalid API key - You must be granted a valid key by last.fm")
        val signed = p.names().filter { it != "api_sig" && it != "format" && it != "callback" }.sorted()
        if (p["api_sig"] != md5(signed.joinToString("") { it + p[it] } + account.secret)) {
            return@post call.lastfmError(13, "Invalid method signature supplied")
        }
        val method = p["method"]
        if (method == "auth.getMobileSession") {
            if (p["username"] != account.user || p["password"] != account.password) {
                return@post call.lastfmError(4, "Authentication Failed - You do not have permissions to access the service")
            }
            val key = md5("${account.user}:${System.nanoTime()}")
            standIn.lastfmState.sessions[key] = account.user
            return@post call.respondText(
                buildJsonObject { putJsonObject("session") { put("name", account.user); put("key", key); put("subscriber", 0) } }.toString(),
                ContentType.Application.Json,
            )
        }
        val user = p["sk"]?.let { standIn.lastfmState.sessions[it] }
            ?: return@post call.lastfmError(9, "Invalid session key - Please re-authenticate")
        // Only the plain artist, track, album and timestamp parameters are read. A batch sent as
        // Last.fm's indexed artist[0], track[0] and so on therefore gets error 6 in this stub,
        // whereas the real track.scrobble accepts up to 50 such entries in one call.
        val artist = p["artist"]
        val track = p["track"]
        if (artist == null || track == null) return@post call.lastfmError(6, "Invalid parameters - Your request is missing a required parameter")
        val entry = LastFmState.Track(user, artist, track, p["album"], p["timestamp"]?.toLongOrNull())
        when (method) {
            "track.updateNowPlaying" -> {
                standIn.lastfmState.nowPlaying += entry
                call.respondText(buildJsonObject {
                    putJsonObject("nowplaying") {
                        putJsonObject("track") { put("corrected", "0"); put("#text", track) }
                        putJsonObject("artist") { put("corrected", "0"); put("#text", artist) }
                        putJsonObject("ignoredMessage") { put("code", "0"); put("#text", "") }
                    }
                }.toString(), ContentType.Application.Json)
            }
            "track.scrobble" -> {
                if (entry.timestamp == null) return@post call.lastfmError(6, "Invalid parameters - Your request is missing a required parameter")
                standIn.lastfmState.scrobbles += entry
                call.respondText(buildJsonObject {
                    putJsonObject("scrobbles") {
                        putJsonObject("@attr") { put("accepted", 1); put("ignored", 0) }
                        putJsonObject("scrobble") {
                            putJsonObject("track") { put("corrected", "0"); put("#text", track) }
                            putJsonObject("artist") { put("corrected", "0"); put("#text", artist) }
                            put("timestamp", entry.timestamp.toString())
                        }
                    }
                }.toString(), ContentType.Application.Json)
            }
            else -> call.lastfmError(3, "Invalid Method - No method with that name in this package")
        }
    }
}
