package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UserPlaylist

/** Deletes a playlist and, on success, removes it from the list, the Library shelf and any open detail page. */
suspend fun MainViewModel.deletePlaylist(playlist: UserPlaylist) {
    YtMusicRepository.deletePlaylist(playlist.playlistId)
        .onSuccess {
            // List and shelf are matched by different keys, playlistId and browseId.
            _playlists.value = _playlists.value.filter { it.playlistId != playlist.playlistId }
            editPlaylistShelf { cur -> cur.filter { it.browseId != playlist.browseId } }
            // Every stacked page of the deleted playlist is dropped, not just the top one.
            _detailStack.value = _detailStack.value.filter { it.browseId != playlist.browseId }
            libraryStale = true
        }
}
