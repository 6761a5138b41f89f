package com.music.bitchord.ui

import com.music.bitchord.R
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState

/**
 * Loads the listening history; an empty history is shown as an error message.
 * The result is only published if the listener hasn't changed meanwhile.
 */
internal class MainViewModelLoadHistory(
    private val identity: String,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        val state: UiState<List<Song>> = YtMusicRepository.history()
            .fold(
                { if (it.isEmpty()) UiState.Error(viewModel.text(R.string.history_empty)) else UiState.Success(it) },
                { UiState.Error(viewModel.friendly(it)) },
            )
        // The result is dropped when the listener changed while the request ran.
        if (identity == viewModel.listenerKey()) viewModel._history.value = state
    }
}
