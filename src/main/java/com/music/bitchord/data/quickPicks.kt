package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.Song

/**
 * Quick Picks, built from the home feed. Tries in order: a shelf whose title
 * looks like quick picks, mixes or recommendations; then every shelf after the
 * first that isn't a listening-history shelf; then all home songs not in
 * [excludeSongIds]; then the new-releases feed. Songs in [excludeSongIds] are
 * filtered out; only when every source comes up empty is the unfiltered home
 * list returned.
 */
suspend fun quickPicks(excludeSongIds: Set<String>): List<Song> {
    // A failed home request becomes no shelves rather than an error, so every step falls through
    // to the new-releases feed.
    val home = runCatching { Innertube.browse("FEmusic_home") }.getOrNull()
    val shelves = home?.let { InnertubeParser.parseHome(it) }.orEmpty()
    val songsOf = { s: HomeShelf ->
        s.items.orEmpty().mapNotNull { item ->
            item.videoId?.takeUnless { it in excludeSongIds }
                ?.let { Song(it, item.title, item.subtitle, item.thumbnailUrl) }
        }
    }
    val isHistory = { t: String ->
        t.contains("recent", true) || t.contains("history", true) || t.contains("listen again", true)
    }
    // 1) An explicit "Quick Picks" shelf, or a mix/recommendation shelf.
    val quick = shelves.firstOrNull {
        // The checks are case-insensitive substrings, so a title such as "Mixed for you" also
        // matches.
        it.title.contains("quick", true) || it.title.contains("pick", true) ||
            it.title.contains("mix", true) || it.title.contains("recommend", true)
    }
    // A matching shelf whose songs are all excluded yields an empty list and falls through instead
    // of ending here.
    quick?.let(songsOf)?.takeIf { it.isNotEmpty() }?.let { return it }

    // 2) The shelves after the first one, skipping history shelves; with a
    //    single shelf, that shelf as is.
    val recommendations = if (shelves.size > 1) shelves.drop(1).filter { !isHistory(it.title) } else shelves
    // With exactly one shelf it is used even if it is a history shelf.
    recommendations.flatMap(songsOf).distinctBy { it.videoId }.takeIf { it.isNotEmpty() }?.let { return it }

    // 3) Every home song not excluded, then the new-releases feed; if both are
    //    empty, the home songs unfiltered.
    val all = shelves.flatMap { s ->
        s.items.orEmpty().mapNotNull { item ->
            item.videoId?.let { Song(it, item.title, item.subtitle, item.thumbnailUrl) }
        }
    }.distinctBy { it.videoId }
    val freshOnly = all.filter { it.videoId !in excludeSongIds }
    if (freshOnly.isNotEmpty()) return freshOnly

    // Release songs are filtered by excludeSongIds too, so they can also come back empty.
    val releases = runCatching { YtMusicRepository.shelvesOf("FEmusic_new_releases") }.getOrDefault(emptyList())
    val releaseSongs = releases.flatMap(songsOf).distinctBy { it.videoId }
    if (releaseSongs.isNotEmpty()) return releaseSongs
    // Reached only when every home song was excluded and no release songs remain, so the excluded
    // home songs are returned.
    return if (all.isNotEmpty()) all else releaseSongs
}
