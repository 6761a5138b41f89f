package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

/** Infinite-scrolls the home feed: fetches the next shelves via the saved [token], de-dupes them
 *  against what's rendered by title (case-insensitive), and appends only the new ones so the
 *  already-loaded feed stays intact. */
suspend fun MainViewModel.loadMoreHome(token: String, identity: String) {
    // A failed fetch leaves the feed and continuation untouched, so the same token can be retried.
    YtMusicRepository.moreHome(token).onSuccess { more ->
        if (identity != listenerKey()) return@onSuccess
            // Titles are lowercased before the seen-set check, so "Mixes" and "mixes" count as one
            // shelf; add() returns false for repeats, dropping them.
            val fresh = more.shelves.filter { homeSeenTitles.add(it.title.lowercase()) }
            // Page produced nothing new: drop the continuation so no further pages are requested.
            homeContinuation = more.continuation.takeIf { fresh.isNotEmpty() }
        if (fresh.isNotEmpty()) {
            val current = (_home.value as? UiState.Success)?.data ?: emptyList()
            _home.value = UiState.Success(current + fresh) // append to the loaded feed (kept, not replaced)
        }
    }
    // Cleared only for the same listener; a switched listener's own load owns the flag.
    if (identity == listenerKey()) _homeLoadingMore.value = false
}
