package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

/** Network half of the suggestion flow, guarded against stale updates. */
suspend fun MainViewModel.applySuggestions(query: String) {
    if (!SuggestPipelineGuard.stillWanted(this, query)) return
    val remote = YtMusicRepository.searchSuggestions(query).getOrNull() ?: return
    // Checked again after the network call, since the query may have changed while it ran.
    if (!SuggestPipelineGuard.stillWanted(this, query)) return
    // The typed query always leads, and any case-insensitive duplicate of it is removed.
    _suggestions.value = listOf(query) + remote.filterNot { it.equals(query, ignoreCase = true) }
}
