/*
 * Posts one finished play to ListenBrainz, authorised by the user's token, once the play has
 * lasted long enough to count. The body is a single-listen JSON payload keyed by the start time.
 * Any failure, a non-success status included, comes back as a failed Result instead of being
 * thrown.
 */
package com.music.bitchord.data.scrobbling

import com.music.bitchord.data.Http
import com.music.bitchord.data.model.Song
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Submits finished listens to ListenBrainz with the user's token. */
object ListenBrainzManager {
    private const val SUBMIT_URL = "https://api.listenbrainz.org/1/submit-listens"
    private const val FOUR_MINUTES_MS = 240_000L

    /**
     * Submits [song], played from [startedAtMs] to [endedAtMs], when it counts as a listen: half the
     * track or four minutes were played, whichever is less (four minutes when the length is unknown).
     * The result tells whether it was submitted.
     */
    suspend fun submitFinished(
        userToken: String,
        song: Song,
        startedAtMs: Long,
        endedAtMs: Long,
        knownDurationMs: Long?,
        primaryArtistOnly: Boolean,
    ): Result<Boolean> = runCatching {
        // A 3-minute track (180000 ms) needs 90000 ms; a 10-minute one is capped at 240000 ms.
        val needed = knownDurationMs?.let { minOf(it / 2, FOUR_MINUTES_MS) } ?: FOUR_MINUTES_MS
        // The time played is measured as end minus start; too short is a successful false, which
        // the caller can tell apart from an error.
        if (endedAtMs - startedAtMs < needed) return@runCatching false
        val body = buildJsonObject {
            put("listen_type", "single")
            putJsonArray("payload") {
                addJsonObject {
                    // ListenBrainz takes Unix seconds, so the start time is divided by 1000.
                    put("listened_at", startedAtMs / 1000)
                    putJsonObject("track_metadata") {
                        // With primaryArtistOnly, "A & B" is sent as "A".
                        put("artist_name", if (primaryArtistOnly) primaryArtist(song.artist) else song.artist)
                        put("track_name", song.title)
                        song.albumName?.let { put("release_name", it) }
                        putJsonObject("additional_info") {
                            // The duration is omitted when unknown rather than sent as a guess.
                            knownDurationMs?.let { put("duration_ms", it) }
                            put("origin_url", "https://music.youtube.com/watch?v=${song.videoId}")
                            put("submission_client", "BitChord")
                        }
                    }
                }
            }
        }
        val response = Http.client.post(SUBMIT_URL) {
            header(HttpHeaders.Authorization, "Token $userToken")
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        // A failure status throws with the answer's text, which runCatching turns into the failed
        // Result.
        check(response.status.isSuccess()) { "ListenBrainz answered ${response.status}: ${response.bodyAsText()}" }
        true
    }
}
