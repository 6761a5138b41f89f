package com.music.bitchord.data.innertube

import com.music.bitchord.data.Http
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.IOException
import java.security.MessageDigest

/**
 * YouTube Music's InnerTube API as the web client (WEB_REMIX) speaks it: JSON posted to
 * music.youtube.com/youtubei/v1/..., carrying the signed-in [cookie] and its SAPISIDHASH
 * authorization when there is one. Every call returns the raw response for [InnertubeParser] and
 * throws an IOException naming the HTTP status when the server refuses.
 */
object Innertube {
    private const val ORIGIN = "https://music.youtube.com"
    private const val API = "$ORIGIN/youtubei/v1/"
    private const val CLIENT_NAME = "WEB_REMIX"
    /**
     * Sent both in the request context and in the X-YouTube-Client-Version header, so the two
     * always match.
     */
    private const val CLIENT_VERSION = "1.20250310.01.00"

    /** The signed-in Google session's cookie (it holds SAPISID); null when signed out. */
    @Volatile
    var cookie: String? = null

    /** The brand channel the signed-in account acts as (its page id); null for the personal channel. */
    @Volatile
    var pageId: String? = null

    /** The visitor id of the current session scope, as the server last handed it out. */
    @Volatile
    private var visitorData: String? = null

    /**
     * params is left out of the body when null.
     */
    suspend fun browse(browseId: String, params: String? = null): JsonObject = post("browse") {
        put("browseId", browseId)
        params?.let { put("params", it) }
    }

    suspend fun browseContinuation(token: String): JsonObject = post("browse") { put("continuation", token) }

    suspend fun search(query: String, params: String?): JsonObject = post("search") {
        put("query", query)
        params?.let { put("params", it) }
    }

    suspend fun searchContinuation(token: String): JsonObject = post("search") { put("continuation", token) }

    suspend fun searchSuggestions(input: String): JsonObject =
        post("music/get_search_suggestions") { put("input", input) }

    /** The watch queue that follows [videoId]: its automix radio. */
    suspend fun next(videoId: String): JsonObject = post("next") {
        put("videoId", videoId)
        // The playlist id is the fixed prefix followed by the videoId; this is what makes the
        // response the automix queue.
        put("playlistId", "RDAMVM$videoId")
        put("isAudioOnly", true)
        put("enablePersistentPlaylistPanel", true)
    }

    /** The player response of [videoId]: playability, videoDetails and streamingData. */
    suspend fun player(videoId: String): JsonObject = post("player") {
        put("videoId", videoId)
        put("contentCheckOk", true)
        put("racyCheckOk", true)
    }

    suspend fun rate(videoId: String, status: LikeStatus) {
        // INDIFFERENT maps to the removelike action, which clears a like or a dislike.
        post("like/" + likeAction(status)) { putJsonObject("target") { put("videoId", videoId) } }
    }

    /** Saves ([saved] true) or unsaves an album or playlist in the library. */
    suspend fun ratePlaylist(playlistId: String, saved: Boolean) {
        // Unsaving is the same removelike action with a playlist target.
        val status = if (saved) LikeStatus.LIKE else LikeStatus.INDIFFERENT
        post("like/" + likeAction(status)) { putJsonObject("target") { put("playlistId", playlistId) } }
    }

    suspend fun sendFeedback(token: String) {
        post("feedback") { putJsonArray("feedbackTokens") { add(token) } }
    }

    /** Creates a playlist and returns its id. */
    suspend fun createPlaylist(title: String, privacy: PlaylistPrivacy, videoIds: List<String>): String {
        val response = post("playlist/create") {
            put("title", title)
            put("privacyStatus", privacy.name)
            putJsonArray("videoIds") { videoIds.forEach { add(it) } }
        }
        // A response without a playlistId throws, so callers never get a null or missing id.
        return response.string("playlistId") ?: throw IOException("playlist/create returned no playlistId")
    }

    suspend fun deletePlaylist(playlistId: String) {
        post("playlist/delete") { put("playlistId", playlistId) }
    }

    suspend fun renamePlaylist(playlistId: String, title: String) {
        editPlaylist(playlistId) {
            addJsonObject {
                put("action", "ACTION_SET_PLAYLIST_NAME")
                put("playlistName", title)
            }
        }
    }

    /** Adds [videoIds] to a playlist; returns each added videoId's setVideoId, its id inside the playlist. */
    suspend fun addToPlaylist(playlistId: String, videoIds: List<String>): Map<String, String> {
        val response = editPlaylist(playlistId) {
            videoIds.forEach { id ->
                addJsonObject {
                    put("action", "ACTION_ADD_VIDEO")
                    put("addedVideoId", id)
                    // Asks the server to skip videos already in the playlist. The returned map
                    // only holds the ids the response lists as added.
                    put("dedupeOption", "DEDUPE_OPTION_SKIP")
                }
            }
        }
        return InnertubeParser.parseAddedSetVideoIds(response)
    }

    /** Removes playlist entries, each a (setVideoId, videoId) pair. */
    suspend fun removeFromPlaylist(playlistId: String, entries: List<Pair<String, String>>) {
        editPlaylist(playlistId) {
            entries.forEach { (setVideoId, videoId) ->
                addJsonObject {
                    put("action", "ACTION_REMOVE_VIDEO")
                    put("setVideoId", setVideoId)
                    // Each entry needs its setVideoId, because the same video can sit in a
                    // playlist more than once and the setVideoId names the one entry.
                    put("removedVideoId", videoId)
                }
            }
        }
    }

    suspend fun accountMenu(): JsonObject = post("account/account_menu") {}

    suspend fun accountsList(): JsonObject = post("account/accounts_list") {}

    /** The web app's account switcher (a GET answered with an XSSI-guarded JSON body). */
    suspend fun accountSwitcher(): JsonObject =
        read("getAccountSwitcherEndpoint", Http.client.get("$ORIGIN/getAccountSwitcherEndpoint") { sign() })

    /** Drops the session scope's visitor id and asks the server for a fresh one. */
    suspend fun refreshSessionScope() {
        // Cleared first so the visitor_id request goes out with no visitor id in its body or
        // headers. post then adopts the fresh id from the response, and this line sets it again.
        visitorData = null
        visitorData = post("visitor_id") {}.responseVisitor()
    }

    private suspend fun editPlaylist(playlistId: String, actions: JsonArrayBuilder.() -> Unit) =
        post("browse/edit_playlist") {
            put("playlistId", playlistId)
            putJsonArray("actions", actions)
        }

    private fun likeAction(status: LikeStatus) = when (status) {
        LikeStatus.LIKE -> "like"
        LikeStatus.DISLIKE -> "dislike"
        LikeStatus.INDIFFERENT -> "removelike"
    }

    private suspend fun post(endpoint: String, body: JsonObjectBuilder.() -> Unit): JsonObject {
        val payload = buildJsonObject {
            putJsonObject("context") {
                putJsonObject("client") {
                    put("clientName", CLIENT_NAME)
                    put("clientVersion", CLIENT_VERSION)
                    put("hl", "en")
                    put("gl", "US")
                    visitorData?.let { put("visitorData", it) }
                }
                // With a page id, every call acts as that brand channel through onBehalfOfUser.
                pageId?.let { putJsonObject("user") { put("onBehalfOfUser", it) } }
            }
            body()
        }
        // prettyPrint=false asks for compact JSON.
        val response = Http.client.post("$API$endpoint?prettyPrint=false") {
            sign()
            header("X-YouTube-Client-Name", "67")
            header("X-YouTube-Client-Version", CLIENT_VERSION)
            // The header is sent only once a visitor id is known.
            visitorData?.let { header("X-Goog-Visitor-Id", it) }
            setBody(TextContent(payload.toString(), ContentType.Application.Json))
        }
        // Only the first visitor id seen is adopted; later responses do not replace it until
        // refreshSessionScope clears it.
        return read(endpoint, response).also { json ->
            if (visitorData == null) visitorData = json.responseVisitor()
        }
    }

    /** Origin headers, and the cookie with its SAPISIDHASH authorization when signed in. */
    private fun HttpRequestBuilder.sign() {
        header("Origin", ORIGIN)
        header("X-Origin", ORIGIN)
        val cookie = cookie ?: return
        header(HttpHeaders.Cookie, cookie)
        // Takes SAPISID, else __Secure-3PAPISID, from the cookie. With neither, the cookie is
        // still sent but with no Authorization header.
        val sapisid = cookie.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("SAPISID=") || it.startsWith("__Secure-3PAPISID=") }
            ?.substringAfter('=') ?: return
        // The hash is the hex SHA-1 of "<seconds> <sapisid> <origin>". At t seconds the header
        // reads "SAPISIDHASH t_" followed by 40 hex digits.
        val now = System.currentTimeMillis() / 1000
        val hash = MessageDigest.getInstance("SHA-1").digest("$now $sapisid $ORIGIN".toByteArray())
            .joinToString("") { "%02x".format(it) }
        header(HttpHeaders.Authorization, "SAPISIDHASH ${now}_$hash")
    }

    private suspend fun read(endpoint: String, response: HttpResponse): JsonObject {
        // Strips the ")]}'" guard that the account switcher prefixes to its body; bodies without
        // it pass through unchanged.
        val text = response.bodyAsText().removePrefix(")]}'").trimStart()
        if (!response.status.isSuccess()) {
            // The message comes from error.message when the error body is JSON, else from the
            // status text. The result reads like "InnerTube browse: HTTP 401 <message>".
            val message = runCatching {
                Http.json.parseToJsonElement(text).jsonObject["error"]?.jsonObject?.string("message")
            }.getOrNull()
            throw IOException("InnerTube $endpoint: HTTP ${response.status.value} ${message ?: response.status.description}")
        }
        // A successful body that is not a JSON object throws here rather than returning.
        return Http.json.parseToJsonElement(text).jsonObject
    }

    private fun JsonObject.responseVisitor() = get("responseContext")?.jsonObject?.string("visitorData")

    private fun JsonObject.string(key: String) = get(key)?.jsonPrimitive?.contentOrNull
}
