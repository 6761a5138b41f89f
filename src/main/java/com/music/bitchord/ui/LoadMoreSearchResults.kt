package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

/** Infinite-scroll pagination for a filtered search. Appends the next continuation
 *  page to the visible results and keeps the cache in sync. Guards against a new search or request
 *  replacing the session while the network call is in flight. */
suspend fun MainViewModel.loadMoreSearchResults(token: String, session: MainViewModel.SearchSession) {
    val result = YtMusicRepository.searchContinuation(token, session.filter)
    // Checked after the call returns: a newer search or request makes this page stale, so it is
    // discarded without touching results or flags.
    if (searchSession != session || session.requestId != newestRequestId.get()) return
    result.onSuccess { page ->
            val current = (_results.value as? UiState.Success)?.data.orEmpty()
            // Rows already shown are kept once, with the earlier copy winning, so overlapping
            // pages don't duplicate entries.
            val merged = (current + page.rows).distinctBy(this::searchResultKey)
            searchCache[session.key] = MainViewModel.SearchCacheEntry(merged, page.continuation)
            searchSession = session.copy(continuation = page.continuation)
            _results.value = UiState.Success(merged)
        }
    // Runs on failure too, so the spinner never sticks after a network error.
    _searchLoadingMore.value = false
}
