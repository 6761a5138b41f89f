package com.music.bitchord.data.model

/** The state of something a screen loads. */
sealed class UiState<out T> {
    /**
     * Loading and Error are UiState<Nothing>, so `out T` lets them stand for any UiState<T>.
     */
    data object Loading : UiState<Nothing>()

    data class Success<T>(val data: T) : UiState<T>()

    data class Error(val message: String) : UiState<Nothing>()
}
