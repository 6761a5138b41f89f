package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

/**
 * Fetches the home feed and publishes it only if this load is still the
 * current one; the shelf request is always marked as settled afterwards.
 */
internal class MainViewModelLoadHomeRequest(
    private val identity: String,
    private val generation: Long,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        try {
            val result = YtMusicRepository.home()
            result.getOrNull()?.let { feed ->
                if (viewModel.isCurrentHomeLoad(identity, generation)) {
                    viewModel.homeContinuation = feed.continuation
                    viewModel.publishHomeShelves(feed.shelves)
                }
            }
            result.exceptionOrNull()?.let { error ->
                if (viewModel.isCurrentHomeLoad(identity, generation) && viewModel._home.value !is UiState.Success) {
                    viewModel._home.value = UiState.Error(viewModel.friendly(error))
                }
            }
        } finally {
            viewModel.homeShelfRequestSettled(identity, generation)
        }
    }
}
