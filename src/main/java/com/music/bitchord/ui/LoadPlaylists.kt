/*
 * Loads the user's playlists, publishing them only if the listener identity hasn't changed
 * meanwhile.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

suspend fun MainViewModel.loadPlaylists(identity: String) {
    YtMusicRepository.userPlaylists().onSuccess {
        if (identity == listenerKey()) _playlists.value = it
    }
    // Clears the loading flag even on failure, but only for the same identity.
    if (identity == listenerKey()) _playlistsLoading.value = false
}
