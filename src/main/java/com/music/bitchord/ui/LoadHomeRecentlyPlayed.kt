/*
 * Fetches the recently played shelf and, only while this load's identity and generation are
 * current, clears its loading flag.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

internal suspend fun MainViewModel.loadHomeRecentlyPlayed(identity: String, generation: Long) {
    YtMusicRepository.homeRecentlyPlayed().onSuccess { shelf ->
        if (isCurrentHomeLoad(identity, generation)) {
            _homeRecentlyPlayedLoading.value = false
            // A null shelf publishes nothing, and replace is set.
            shelf?.let { publishHomeShelves(listOf(it), replace = true) }
        }
    }.onFailure {
        if (isCurrentHomeLoad(identity, generation)) _homeRecentlyPlayedLoading.value = false
    }
}
