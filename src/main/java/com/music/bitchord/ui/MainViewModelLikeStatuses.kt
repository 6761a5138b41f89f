package com.music.bitchord.ui

import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.UiState

/**
 * Seeds every liked library song as LIKE; local statuses override that seed.
 */
internal class MainViewModelLikeStatuses {
    operator fun invoke(libraryState: UiState<LibraryPage>, localLikeStatuses: Map<String, LikeStatus>): Map<String, LikeStatus> {
        // Anything other than a successful library page gives an empty seed.
        val librarySeed = (libraryState as? UiState.Success)?.data?.likedSongs?.associate { it.videoId to LikeStatus.LIKE }.orEmpty()
        // Map plus keeps the right-hand value, so a local status such as a removed like wins over
        // the library's LIKE.
        return librarySeed + localLikeStatuses
    }
}
