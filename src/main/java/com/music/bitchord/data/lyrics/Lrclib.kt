package com.music.bitchord.data.lyrics

import io.ktor.client.request.parameter
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** LRCLIB (lrclib.net): synced LRC or plain lyrics for an exact title / artist / album / duration. */
internal object Lrclib {
    suspend fun lyrics(query: LyricsQuery): List<LyricLine>? {
        // The service answers 404 unless its copy is within a couple of seconds of the duration.
        val body = getJson("https://lrclib.net/api/get") {
            parameter("track_name", query.title)
            parameter("artist_name", query.artist)
            query.album?.let { parameter("album_name", it) }
            // The duration is sent in whole seconds, truncated: 215 900 ms sends 215.
            parameter("duration", query.durationMs / 1000)
        } ?: return null
        val synced = (body["syncedLyrics"] as? JsonPrimitive)?.contentOrNull
        val plain = (body["plainLyrics"] as? JsonPrimitive)?.contentOrNull
        // Synced text that yields no lines falls back to the plain lyrics; null when both are
        // missing or empty.
        return synced?.let(::parseLrc)?.ifEmpty { null } ?: plain?.let(::parsePlain)?.ifEmpty { null }
    }
}
