/*
 * Shows cached rows, a prefix match or a loading state at once, then either restores the cached
 * session or fetches one page and publishes it.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

/** Settles one search request, preferring the in-memory cache over network. */
suspend fun MainViewModel.runSearchRequest(request: MainViewModel.SearchRequest) {
    val key = cacheKey(request.query, request.filter)
    val cached = searchCache[key]
    val local = cached?.rows ?: prefixMatch(request.query, request.filter)
    _results.value = if (local != null) UiState.Success(local) else UiState.Loading

    if (cached != null) {
        searchSession = MainViewModel.SearchSession(
            key, request.requestId, request.filter, cached.continuation,
        )
        return
    }

    val result = YtMusicRepository.searchPage(request.query, request.filter)
    // Discards this result when a newer request started while the fetch was pending, so stale
    // pages never overwrite newer ones.
    if (request.requestId != newestRequestId.get()) return
    _results.value = result.fold(
        onSuccess = { page -> published(page, key, request.requestId) },
        onFailure = { UiState.Error(friendly(it)) },
    )
}
