/*
 * Searches every active non-YouTube playback source at once for songs and sorts their tracks by
 * where each source sits relative to YouTube in the active list. Each search has a four-second
 * limit and yields an empty list on timeout or failure. Non-song filters return two empty lists.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.SourceKind
import com.music.bitchord.data.sources.SourceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

/**
 * Queries the active non-YouTube playback sources in parallel and splits their tracks
 * into those ranked before YouTube and those ranked after it.
 */
suspend fun CoroutineScope.sourceResults(
    filter: SearchFilter,
    query: String,
): Pair<List<SearchResult>, List<SearchResult>> {
    if (filter != SearchFilter.SONGS) return emptyList<SearchResult>() to emptyList()
    val active = SourceRegistry.activeForPlayback()
    // With no YouTube source active, the index becomes the list size, so every source counts as
    // ranked before YouTube.
    val youtubeIndex = active.indexOfFirst { it.kind == SourceKind.YOUTUBE }.let {
        if (it < 0) active.size else it
    }

    val ordered = active.filter { it.kind != SourceKind.YOUTUBE }.map { source ->
        source to async {
            runCatching {
                withTimeout(4000L) { sourceSearch(source, query) }
            }.getOrElse { emptyList<Song>() }
        }
    }

    val beforeYoutube = mutableListOf<SearchResult>()
    val afterYoutube = mutableListOf<SearchResult>()
    // Awaiting in list order keeps tracks grouped in source order, even though the searches run
    // concurrently.
    for ((source, answer) in ordered) {
        val fragment = answer.await().map<Song, SearchResult> { SearchResult.Track(it) }
        val position = active.indexOfFirst { it.configId == source.configId }
        if (position in 0 until youtubeIndex) beforeYoutube += fragment else afterYoutube += fragment
    }
    return beforeYoutube to afterYoutube
}
