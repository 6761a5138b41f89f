package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UserPlaylist

/** Adds a song to an existing playlist and, on success, appends it to the open playlist page. */
suspend fun MainViewModel.addToPlaylist(playlist: UserPlaylist, song: Song) {
    // Nothing changes locally on failure, so the open page never shows a song that was not added.
    YtMusicRepository.addToPlaylist(playlist.playlistId, listOf(song.videoId))
        .onSuccess { setIds ->
            libraryStale = true
            // The set id can be null if the result map lacks this video.
            appendToOpenPlaylist(playlist.browseId, song, setIds[song.videoId])
        }
}
