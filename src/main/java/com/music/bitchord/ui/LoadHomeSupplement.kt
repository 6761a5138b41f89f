/*
 * Fetches extra home shelves for one browseId and publishes them only while this home load is
 * current.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

internal suspend fun MainViewModel.loadHomeSupplement(browseId: String, identity: String, generation: Long) {
    try {
        YtMusicRepository.homeSupplement(browseId).onSuccess { shelves ->
            if (isCurrentHomeLoad(identity, generation)) {
                publishHomeShelves(shelves)
            }
        }
    } finally {
        // Runs even when the fetch throws or is cancelled.
        homeShelfRequestSettled(identity, generation)
    }
}
