/*
 * Fetches one mood or genre item's artwork while holding a permit from the shared limiter, then
 * rebuilds the explore state so every item matching its browseId and params gets it.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun MainViewModel.fetchMoodGenreArtwork(limiter: Semaphore, item: MoodGenre) {
    val art = limiter.withPermit {
        YtMusicRepository.moodGenreArtwork(item.browseId, item.params).getOrNull()
    } ?: return
    // If explore no longer holds a Success state when the fetch returns, the artwork is dropped.
    val current = (_explore.value as? UiState.Success)?.data ?: return
    _explore.value = UiState.Success(current.map { section ->
        section.copy(items = section.items.map {
            if (it.browseId == item.browseId && it.params == item.params) {
                it.copy(artwork = art)
            } else {
                it
            }
        })
    })
}
