// Stand-in for the lyrics providers the app asks: LRCLIB (lrclib.net /api/get), NetEase Cloud Music
// (music.163.com search + lyric/v1 with word-timed YRC) and Genius (genius.com song search + song
// page). Lyrics are computed from each catalogue song whose "lyrics" flag is set (lines made of its
// title and artist words, spread over its length); other songs get each service's not-found answer.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One sung line: start and length in ms, and its words. */
private class SungLine(val startMs: Long, val lengthMs: Long, val words: List<String>) {
    val text get() = words.joinToString(" ")
}

private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

private fun slug(text: String) = text.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.joinToString("-")

private fun lrcStamp(ms: Long) = "%02d:%02d.%02d".format(ms / 60_000, ms / 1_000 % 60, ms % 1_000 / 10)

/** Eight lines over the song (from 5 s, leaving the last 5 s), each a rotation of its title and artist words. */
private fun StandIn.linesOf(song: Catalogue.Song): List<SungLine> {
    val pool = song.title.split(" ") + catalogue.artist(song.artistId)!!.name.split(" ")
    val step = (song.seconds - 10) * 1000L / 8
    return (0 until 8).map { i ->
        SungLine(5_000 + i * step, step * 3 / 4, pool.indices.map { pool[(it + i) % pool.size] })
    }
}

private fun StandIn.artistOf(song: Catalogue.Song) = catalogue.artist(song.artistId)!!.name

/** The catalogue song every word of [query] is found in (title and artist words), preferring an exact title. */
private fun StandIn.search(query: String): List<Catalogue.Song> {
    val asked = words(query)
    return catalogue.songs.filter { song -> (words(song.title) + words(artistOf(song))).containsAll(asked) }
}

private suspend fun RoutingCall.json(body: JsonObject, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

fun Route.lyrics(standIn: StandIn) {
    forHost("lrclib.net") {
        get("/api/get") {
            val p = call.request.queryParameters
            val title = p["track_name"]
            val artist = p["artist_name"]
            if (title == null || artist == null) {
                call.json(buildJsonObject { put("code", 400); put("name", "ValidationError"); put("message", "track_name and artist_name are required") }, HttpStatusCode.BadRequest)
                return@get
            }
            val duration = p["duration"]?.toDoubleOrNull()
            val album = p["album_name"]
            // Like the service, a copy only matches within 2 seconds of the asked duration.
            val song = standIn.catalogue.songs.firstOrNull { s ->
                s.lyrics && s.title.equals(title, true) && standIn.artistOf(s).equals(artist, true) &&
                    (album == null || standIn.catalogue.album(s.albumId)?.title.equals(album, true)) &&
                    (duration == null || kotlin.math.abs(s.seconds - duration) <= 2)
            }
            if (song == null) {
                call.json(buildJsonObject { put("code", 404); put("name", "TrackNotFound"); put("message", "Failed to find specified track") }, HttpStatusCode.NotFound)
                return@get
            }
            val lines = standIn.linesOf(song)
            call.json(buildJsonObject {
                put("id", standIn.catalogue.songs.indexOf(song) + 1)
                put("trackName", song.title)
                put("artistName", standIn.artistOf(song))
                put("albumName", standIn.catalogue.album(song.albumId)?.title)
                put("duration", song.seconds.toDouble())
                put("instrumental", false)
                put("plainLyrics", lines.joinToString("\n") { it.text })
                put("syncedLyrics", lines.joinToString("\n") { "[${lrcStamp(it.startMs)}] ${it.text}" } + "\n[${lrcStamp(lines.last().startMs + lines.last().lengthMs)}]")
            })
        }
    }
    forHost("music.163.com") {
        // Track ids are 186000 plus the song's place in the catalogue.
        get("/api/search/get") {
            val p = call.request.queryParameters
            // Only s and limit are read. The search type and offset that NetEase takes are
            // ignored, so every call returns matching songs counted from the first one.
            val found = standIn.search(p["s"].orEmpty()).take(p["limit"]?.toIntOrNull() ?: 30)
            call.json(buildJsonObject {
                putJsonObject("result") {
                    putJsonArray("songs") {
                        found.forEach { s ->
                            addJsonObject {
                                put("id", 186000 + standIn.catalogue.songs.indexOf(s))
                                put("name", s.title)
                                putJsonArray("artists") { addJsonObject { put("name", standIn.artistOf(s)) } }
                                putJsonObject("album") { put("name", standIn.catalogue.album(s.albumId)?.title) }
                                put("duration", s.seconds * 1000)
                            }
                        }
                    }
                    put("songCount", found.size)
                }
                put("code", 200)
            })
        }
        get("/api/song/lyric/v1") {
            val song = call.request.queryParameters["id"]?.toIntOrNull()?.let { standIn.catalogue.songs.getOrNull(it - 186000) }
            if (song == null) {
                call.json(buildJsonObject { put("msg", "歌曲不存在"); put("code", 404) })
                return@get
            }
            if (!song.lyrics) {
                call.json(buildJsonObject { put("sgc", false); put("nolyric", true); put("code", 200) })
                return@get
            }
            val lines = standIn.linesOf(song)
            val yrc = lines.joinToString("\n") { line ->
                val each = line.lengthMs / line.words.size
                "[${line.startMs},${line.lengthMs}]" + line.words.mapIndexed { i, w -> "(${line.startMs + i * each},$each,0)$w " }.joinToString("")
            }
            call.json(buildJsonObject {
                putJsonObject("lrc") { put("version", 1); put("lyric", lines.joinToString("\n") { "[${lrcStamp(it.startMs)}]${it.text}" }) }
                putJsonObject("yrc") { put("version", 1); put("lyric", yrc) }
                put("code", 200)
            })
        }
    }
    forHost("genius.com") {
        get("/api/search/song") {
            // Only q is read. Genius pages its song search with page and per_page, while this stub
            // returns every match in one section.
            val found = standIn.search(call.request.queryParameters["q"].orEmpty())
            call.json(buildJsonObject {
                putJsonObject("meta") { put("status", 200) }
                putJsonObject("response") {
                    putJsonArray("sections") {
                        addJsonObject {
                            put("type", "song")
                            putJsonArray("hits") {
                                found.forEach { s ->
                                    addJsonObject {
                                        put("index", "song")
                                        put("type", "song")
                                        putJsonObject("result") {
                                            put("id", 7000 + standIn.catalogue.songs.indexOf(s))
                                            put("title", s.title)
                                            put("url", "https://genius.com/${slug(standIn.artistOf(s) + " " + s.title)}-lyrics")
                                            putJsonObject("primary_artist") { put("name", standIn.artistOf(s)) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }
        get("/{page}") {
            val page = call.parameters["page"].orEmpty()
            val song = standIn.catalogue.songs.firstOrNull { "${slug(standIn.artistOf(it) + " " + it.title)}-lyrics".equals(page, true) }
            if (song == null) {
                call.respondText("<html><body><h1>Oops! Page not found</h1></body></html>", ContentType.Text.Html, HttpStatusCode.NotFound)
                return@get
            }
            val body = if (!song.lyrics) {
                "<div class=\"LyricsPlaceholder\">Lyrics for this song have yet to be released. Please check back once the song has been released.</div>"
            } else {
                val lines = standIn.linesOf(song)
                val verse = lines.take(4).joinToString("<br/>") { it.text }
                val chorus = lines.drop(4).joinToString("<br/>") { it.text }
                "<div data-lyrics-container=\"true\" class=\"Lyrics__Container\"><div data-exclude-from-selection=\"true\">${lines.size} Contributors</div>" +
                    "[Verse 1]<br/>$verse<br/><br/>[Chorus]<br/>$chorus</div>"
            }
            call.respondText("<html><head><title>${song.title} Lyrics</title></head><body>$body</body></html>", ContentType.Text.Html)
        }
    }
}
