package com.music.bitchord.data.scrobbling

import com.music.bitchord.data.Http
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.parameters
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.security.MessageDigest

/** An error answer of the scrobbling API, by its error number (4: wrong user name or password). */
class LastFmException(val code: Int) : Exception()

/** A mobile session: the user's name and the session key that signs their calls. */
@Serializable
data class MobileSession(val session: Session) {
    @Serializable
    data class Session(val name: String, val key: String)
}

/**
 * The Last.fm web service (or another one speaking its protocol at the configured endpoint). Every
 * call is signed: api_sig is the MD5 of the sorted parameters, names and values run together, plus
 * the shared secret.
 */
object LastFM {
    /**
     * By default this is Last.fm's own service; configure can point it at any endpoint speaking
     * the same protocol.
     */
    private var endpoint = "https://ws.audioscrobbler.com/2.0/"
    private var apiKey = ""
    private var secret = ""
    private var sessionKey = ""

    /** Sets the API key and secret used to sign in. */
    fun initialize(apiKey: String, secret: String) {
        this.apiKey = apiKey
        this.secret = secret
    }

    /** Sets everything the track calls need. */
    fun configure(endpoint: String, apiKey: String, secret: String, sessionKey: String) {
        this.endpoint = endpoint
        // The key and secret are always set together with the endpoint and session.
        initialize(apiKey, secret)
        this.sessionKey = sessionKey
    }

    /** Signs in with user name and password (auth.getMobileSession). */
    suspend fun getMobileSession(username: String, password: String): Result<MobileSession> =
        call("auth.getMobileSession", mapOf("username" to username, "password" to password), signedIn = false)
            .mapCatching { Http.json.decodeFromJsonElement(MobileSession.serializer(), it) }

    /**
     * Sends the current track as now playing; this is not a scrobble.
     */
    suspend fun updateNowPlaying(artist: String, track: String, album: String?, durationSec: Long?): Result<Unit> =
        call("track.updateNowPlaying", trackParams(artist, track, album, durationSec)).map { }

    /** Scrobbles a track that started playing at [timestampSec] (Unix seconds). */
    suspend fun scrobble(artist: String, track: String, album: String?, durationSec: Long?, timestampSec: Long): Result<Unit> =
        call("track.scrobble", trackParams(artist, track, album, durationSec) + ("timestamp" to timestampSec.toString())).map { }

    /**
     * A null album or duration leaves that parameter out instead of sending it empty.
     */
    private fun trackParams(artist: String, track: String, album: String?, durationSec: Long?) =
        listOfNotNull("artist" to artist, "track" to track, album?.let { "album" to it }, durationSec?.let { "duration" to it.toString() }).toMap()

    private suspend fun call(method: String, params: Map<String, String>, signedIn: Boolean = true): Result<JsonObject> = runCatching {
        // Names are sorted as strings, as the signature needs. sk is only included for signed-in
        // calls. format and api_sig are added after signing, so they are not signed.
        val signed = (params + ("method" to method) + ("api_key" to apiKey) + (if (signedIn) mapOf("sk" to sessionKey) else emptyMap())).toSortedMap()
        val digest = MessageDigest.getInstance("MD5")
            .digest((signed.entries.joinToString("") { it.key + it.value } + secret).toByteArray())
        val response = Http.client.submitForm(endpoint, parameters {
            signed.forEach { (name, value) -> append(name, value) }
            // Each digest byte becomes two lowercase hex digits, 32 characters in all.
            append("api_sig", digest.joinToString("") { "%02x".format(it) })
            append("format", "json")
        })
        val body = Http.json.parseToJsonElement(response.bodyAsText()).jsonObject
        // The HTTP status is not checked; only an "error" field marks a failed call. runCatching
        // turns the exception into a failure Result.
        body["error"]?.let { throw LastFmException(it.jsonPrimitive.int) }
        body
    }
}
