/*
 * Searches NetEase for the track, takes the first hit whose title and one of whose artists match
 * the query by matchKey, then fetches that song's lyrics by its numeric id. The two requests must
 * run in this order, since the search supplies the id. Word-timed YRC rows are preferred;
 * otherwise its LRC text is read as synced lines, or as plain lines when it carries no stamps.
 * Null when no hit matches, a request answers with a failure status, or nothing parses.
 */
package com.music.bitchord.data.lyrics

import io.ktor.client.request.parameter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** NetEase Cloud Music: word-by-word (YRC) lyrics when it has them, else its LRC. */
internal object NetEase {
    private const val HOST = "https://music.163.com"
    /**
     * Captures a row's start and length in ms and the rest of the row; for
     * "[1000,2500](1000,400,0)Hi" the line starts at 1000.
     */
    private val YRC_LINE = Regex("""^\[(\d+),(\d+)](.*)$""")
    /**
     * A word is a "(start,length,n)" group plus the text up to the next "(", and the third number
     * is not read.
     */
    private val YRC_WORD = Regex("""\((\d+),(\d+),\d+\)([^(]*)""")

    suspend fun lyrics(query: LyricsQuery): List<LyricLine>? {
        val songs = getJson("$HOST/api/search/get") {
            parameter("s", "${query.title} ${query.artist}")
            parameter("type", 1)
            parameter("limit", 10)
        }?.get("result")?.get("songs") as? JsonArray ?: return null
        // The first hit with the same title by an artist of the same name.
        val id = songs.firstOrNull { song ->
            (song["name"] as? JsonPrimitive)?.content?.matchKey() == query.title.matchKey() &&
                (song["artists"] as? JsonArray).orEmpty().any { (it["name"] as? JsonPrimitive)?.content?.matchKey() == query.artist.matchKey() }
        }?.get("id")?.let { (it as? JsonPrimitive)?.longOrNull } ?: return null
        val body = getJson("$HOST/api/song/lyric/v1") {
            parameter("id", id)
            listOf("lv", "kv", "tv", "yv").forEach { parameter(it, 0) }
        } ?: return null
        val yrc = (body["yrc"]?.get("lyric") as? JsonPrimitive)?.contentOrNull
        val lrc = (body["lrc"]?.get("lyric") as? JsonPrimitive)?.contentOrNull
        // An empty YRC parse falls through to the LRC text.
        return yrc?.let(::parseYrc)?.ifEmpty { null }
            ?: lrc?.let { parseLrc(it).ifEmpty { parsePlain(it) } }?.ifEmpty { null }
    }

    /** `[lineStart,lineLength](wordStart,wordLength,0)word…`, one line per row; other rows (credits) are skipped. */
    fun parseYrc(text: String): List<LyricLine> = text.lines().mapNotNull { row ->
        val line = YRC_LINE.find(row.trim()) ?: return@mapNotNull null
        val words = YRC_WORD.findAll(line.groupValues[3]).mapNotNull { w ->
            val start = w.groupValues[1].toLong()
            // A word ends at its start plus its length, so "(1000,400,0)" spans 1000 to 1400;
            // blank words are dropped.
            w.groupValues[3].trim().takeIf { it.isNotEmpty() }?.let { LyricWord(start, start + w.groupValues[2].toLong(), it) }
        }.toList()
        // Word texts are joined untrimmed to keep the spaces between them: "(0,1,0)Hello
        // (1,1,0)world" gives "Hello world".
        val lyric = YRC_WORD.findAll(line.groupValues[3]).joinToString("") { it.groupValues[3] }.trim()
        if (lyric.isEmpty()) null else LyricLine(line.groupValues[1].toLong(), lyric, words)
    }
}
