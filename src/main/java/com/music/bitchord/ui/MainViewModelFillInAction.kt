/*
 * Reads the entry with the matching browseId from viewModel._detailStack again for each page, so a
 * page that arrives after the entry is gone or has failed songs ends the loop.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

/**
 * Follows the continuation token of a detail page and appends songs and
 * suggestions not already shown, stopping after a bounded number of requests
 * or when a page brings nothing new.
 */
internal class MainViewModelFillInAction(
    private val token: String?,
    private val browseId: String?,
    private val artworkFallback: String?,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        var continuation = token ?: return
        // The counter starts at 2 and is checked at the end of the loop, so at most nine moreSongs
        // calls run: the first one, then one each for counts 2 through 9.
        var requests = 2
        var result = YtMusicRepository.moreSongs(continuation)
        while (true) {
            val page = result.getOrNull() ?: return
            val details = viewModel._detailStack.value
            val stackIndex = details.indexOfFirst { it.browseId == browseId }
            if (stackIndex < 0) return
            val current = details[stackIndex]
            val currentSongs = (current.songs as? UiState.Success)?.data ?: return
            val knownIds = currentSongs.mapTo(mutableSetOf()) { song -> song.videoId }
            // add returns false for ids already in the set, so songs already shown and repeats
            // within the page are dropped, and kept ids join knownIds so the suggestions below
            // skip them too.
            val appended = viewModel.withArtwork(page.songs.filter { song -> knownIds.add(song.videoId) }, artworkFallback)
            val suggestedIds = current.suggestedSongs.mapTo(mutableSetOf()) { it.videoId }
            val appendedSuggestions = viewModel.withArtwork(
                page.suggested.filter { suggestion ->
                    suggestion.videoId !in knownIds && suggestedIds.add(suggestion.videoId)
                },
                artworkFallback,
            )
            // A page that brings nothing new ends the loop, so the same page coming back again
            // can't keep it running.
            if (appended.isEmpty() && appendedSuggestions.isEmpty()) return
            viewModel._detailStack.value = details.toMutableList().apply {
                set(stackIndex, current.copy(
                    songs = UiState.Success(currentSongs + appended),
                    suggestedSongs = current.suggestedSongs + appendedSuggestions,
                ))
            }
            continuation = page.continuation ?: return
            if (requests++ >= 10) return
            result = YtMusicRepository.moreSongs(continuation)
        }
    }
}
