package com.music.bitchord.data.jiosaavn

import com.music.bitchord.data.Http
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException

fun prioritizeExplicit(
    songs: List<RawSongItem>
): List<RawSongItem> {

    // The sort is stable, so songs keep their input order within the explicit and clean groups.
    return songs.sortedWith(compareBy { song ->

        // Explicit songs sort before clean ones
        !song.isExplicit
    })
}

/**
 * JioSaavn's web API (`api.php`) at [baseUrl]: search, song details and the media URL of a song at
 * a bitrate. Every call goes through the app's HTTP client; an HTTP refusal throws an IOException
 * naming the status.
 */
class JioSaavnService(private val baseUrl: String) {
    /** At most [limit] songs for [query], explicit ones first. */
    suspend fun search(query: String, limit: Int): List<RawSongItem> =
        prioritizeExplicit(call<RawSearchPage>("search.getResults", "q" to query, "n" to "$limit", "p" to "1").results.take(limit))

    suspend fun details(id: String): RawSongItem? =
        call<RawSongDetails>("song.getDetails", "pids" to id).songs.firstOrNull { it.id == id }

    /** The media URL of the song behind [encryptedMediaUrl] at [bitrate] ("320", "160", ... or "flac"). */
    suspend fun authToken(encryptedMediaUrl: String, bitrate: String): RawAuthToken =
        call("song.generateAuthToken", "url" to encryptedMediaUrl, "bitrate" to bitrate)

    private suspend inline fun <reified T> call(method: String, vararg params: Pair<String, String>): T {
        val response = Http.client.get("${baseUrl.trimEnd('/')}/api.php") {
            parameter("__call", method)
            parameter("_format", "json")
            parameter("_marker", "0")
            parameter("api_version", "4")
            parameter("ctx", "web6dot0")
            params.forEach { (name, value) -> parameter(name, value) }
        }
        if (!response.status.isSuccess()) {
            throw IOException("JioSaavn $method: HTTP ${response.status.value} ${response.status.description}")
        }
        return Http.json.decodeFromString(response.bodyAsText())
    }
}
