package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

/** Ask whether a playlist is ours, record a known answer, and clear the in-flight mark. */
suspend fun MainViewModel.resolvePlaylistOwnership(browseId: String) {
    // A null answer means ownership is unknown, so nothing is recorded.
    YtMusicRepository.playlistOwned(browseId).onSuccess { owned ->
        if (owned != null) setPlaylistOwned(browseId, owned)
    }
    // Cleared on failure too, so the same playlist can be asked about again.
    ownershipInFlight.remove(browseId)
}
