package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.LibraryState

/** Applies one optimistic save toggle and restores the previous state on failure. */
suspend fun MainViewModel.applyLibraryToggle(
    current: LibraryState,
    target: Boolean,
    browseId: String,
) {
    // The page already shows the target state, so success only marks the library stale.
    if (YtMusicRepository.setSaved(current.playlistId, target).isSuccess) {
        libraryStale = true
    } else {
        setSavedOnPage(browseId, current.saved)
    }
}
