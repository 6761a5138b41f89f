package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UserPlaylist

/** Rename one of your playlists: on success update its shown title and mark the library
 *  stale. A server failure is silent. */
suspend fun MainViewModel.renamePlaylist(playlist: UserPlaylist, name: String) {
    YtMusicRepository.renamePlaylist(playlist.playlistId, name).onSuccess {
        // Title changes only after the server accepts the rename, so a failure leaves the old name
        // shown.
        setPlaylistTitle(playlist, name)
        libraryStale = true
    }
}
