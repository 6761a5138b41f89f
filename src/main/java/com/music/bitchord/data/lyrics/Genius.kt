package com.music.bitchord.data.lyrics

import com.music.bitchord.data.Http
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.jsoup.Jsoup
import org.jsoup.nodes.TextNode

/** Genius: plain lyrics read from the song page, with section headers such as "[Chorus]". */
object Genius {
    /** A line that names a part of the song ("[Verse 1]", "[Chorus: Artist]") rather than being sung. */
    fun isSectionHeader(text: String): Boolean = text.trim().let { it.length > 2 && it.startsWith("[") && it.endsWith("]") }

    internal suspend fun lyrics(query: LyricsQuery): List<LyricLine>? {
        val hits = getJson("https://genius.com/api/search/song") {
            parameter("q", "${query.artist} ${query.title}")
        }?.get("response")?.get("sections")?.let { (it as? JsonArray)?.firstOrNull() }?.get("hits") as? JsonArray ?: return null
        // Title and artist must both match after matchKey; with no such hit there are no lyrics.
        val url = hits.map { it["result"] }.firstOrNull { result ->
            (result["title"] as? JsonPrimitive)?.content?.matchKey() == query.title.matchKey() &&
                (result["primary_artist"]?.get("name") as? JsonPrimitive)?.content?.matchKey() == query.artist.matchKey()
        }?.get("url")?.let { (it as? JsonPrimitive)?.content } ?: return null
        val page = Http.client.get(url)
        if (!page.status.isSuccess()) return null
        val containers = Jsoup.parse(page.bodyAsText()).select("div[data-lyrics-container=true]")
        // Contributor headers inside the containers are not lyrics; each <br> is a line break.
        containers.select("[data-exclude-from-selection]").remove()
        // wholeText ignores <br>, so each one gets an explicit newline after it.
        containers.select("br").forEach { it.after(TextNode("\n")) }
        return parsePlain(containers.joinToString("\n") { it.wholeText() }).ifEmpty { null }
    }
}
