// Stand-in for the other music source, JioSaavn's web API (www.jiosaavn.com/api.php, api_version 4):
// search.getResults, song.getDetails and song.generateAuthToken, computed from the catalogue. Song ids
// are "js" + the video id; the media token is the Base64 of the video id; auth URLs point at this
// server's media route. Every song has 320 kbps AAC; songs flagged "lossless" also have FLAC.
package standin

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.Base64

private fun saavnWords(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

/** A catalogue song in JioSaavn's song shape. */
private fun StandIn.saavnSong(song: Catalogue.Song): JsonObject {
    val artist = catalogue.artist(song.artistId)!!
    val album = catalogue.album(song.albumId)!!
    return buildJsonObject {
        put("id", "js${song.videoId}")
        put("title", song.title)
        put("subtitle", "${artist.name} - ${album.title}")
        put("type", "song")
        put("image", "${baseUrl}/media/artwork/${album.color.removePrefix("#")}")
        // The language is fixed at "english" for every song in this stub, whereas JioSaavn reports
        // each song's own language.
        put("language", "english")
        put("year", album.year)
        put("explicit_content", if (song.explicit) "1" else "0")
        putJsonObject("more_info") {
            put("album", album.title)
            put("album_id", album.id)
            put("duration", "${song.seconds}")
            putJsonObject("artistMap") {
                putJsonArray("primary_artists") { addJsonObject { put("id", artist.id); put("name", artist.name); put("role", "primary_artists") } }
            }
            put("encrypted_media_url", Base64.getEncoder().encodeToString(song.videoId.toByteArray()))
            put("320kbps", "true")
            put("lossless", "${song.lossless}")
        }
    }
}

private fun failure(code: String, message: String) = buildJsonObject {
    put("status", "failure")
    putJsonObject("error") { put("code", code); put("msg", message) }
}

fun Route.otherSource(standIn: StandIn) {
    forHost("www.jiosaavn.com") {
        get("/api.php") {
            val p = call.request.queryParameters
            val answer = when (p["__call"]) {
                "search.getResults" -> {
                    val asked = saavnWords(p["q"].orEmpty())
                    val count = p["n"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
                    val page = p["p"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                    // Every query word must be among the song's title, artist and album words.
                    val found = standIn.catalogue.songs.filter { song ->
                        val known = saavnWords(song.title) + saavnWords(standIn.catalogue.artist(song.artistId)!!.name) +
                            saavnWords(standIn.catalogue.album(song.albumId)!!.title)
                        asked.isNotEmpty() && known.containsAll(asked)
                    }
                    buildJsonObject {
                        put("total", found.size)
                        put("start", (page - 1) * count + 1)
                        putJsonArray("results") { found.drop((page - 1) * count).take(count).forEach { add(standIn.saavnSong(it)) } }
                    }
                }
                "song.getDetails" -> {
                    val ids = p["pids"].orEmpty().split(',').map { it.trim() }
                    buildJsonObject {
                        putJsonArray("songs") {
                            ids.mapNotNull { id -> standIn.catalogue.songs.firstOrNull { "js${it.videoId}" == id } }
                                .forEach { add(standIn.saavnSong(it)) }
                        }
                    }
                }
                "song.generateAuthToken" -> {
                    val videoId = runCatching { String(Base64.getDecoder().decode(p["url"].orEmpty())) }.getOrNull()
                    val song = videoId?.let { standIn.catalogue.song(it) }
                    val bitrate = p["bitrate"].orEmpty()
                    when {
                        song == null -> buildJsonObject { put("auth_url", false); put("status", "failure") }
                        bitrate == "flac" && song.lossless -> buildJsonObject {
                            put("auth_url", "${standIn.baseUrl}/media/audio/${song.videoId}/flac")
                            put("type", "flac")
                            put("bitrate", "")
                            put("status", "success")
                        }
                        else -> {
                            // An unknown or unavailable bitrate gets the best AAC there is.
                            val kbps = bitrate.toIntOrNull()?.takeIf { it in setOf(12, 48, 96, 160, 320) } ?: 320
                            buildJsonObject {
                                put("auth_url", "${standIn.baseUrl}/media/audio/${song.videoId}/aac$kbps")
                                put("type", "mp4")
                                put("bitrate", "$kbps")
                                put("status", "success")
                            }
                        }
                    }
                }
                else -> failure("INVALID_CALL", "Unknown __call ${p["__call"]}")
            }
            call.respondText(answer.toString(), ContentType.Application.Json)
        }
    }
}
