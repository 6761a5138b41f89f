package com.music.bitchord.data

import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Personal feeds for the Library screen. */
suspend fun library(): LibraryPage = coroutineScope {
    // Fire every page request at once instead of stacking the liked / added /
    // each-shelf calls one after another.
    val liked = async { runCatching { YtMusicRepository.songsPaged("VLLM") }.getOrDefault(emptyList<Song>()) }
    // Unlike the other feeds, this one has no runCatching here: addedSongs already turns a
    // failure into an empty list.
    val added = async { YtMusicRepository.addedSongs() }
    val playlists = YtMusicRepository.LIBRARY_FEEDS.map { (title, browseId) ->
        async {
            val items = runCatching { YtMusicRepository.libraryItemsPaged(browseId) }.getOrDefault(emptyList())
            HomeShelf(title, items)
        }
    }

    // Shelves whose feed failed or came back empty are dropped, so the page lists only shelves
    // with items; a failed feed never fails the whole page.
    val shelves = playlists.awaitAll().filter { it.items.isNotEmpty() }
    val likedSongs = liked.await()
    // Make sure a liked song never shows up in the added list too.
    val likedIds = likedSongs.mapTo(HashSet()) { it.videoId }
    // Liked IDs are seeded before the page is built.
    LikeState.seedLiked(likedIds)
    LibraryPage(
        likedSongs = likedSongs,
        added = added.await().filter { it.videoId !in likedIds },
        shelves = shelves,
    )
}
