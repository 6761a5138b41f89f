package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

/** Adds a suggested song to a playlist, drops it from the page's suggestions and appends it to the open playlist. */
suspend fun MainViewModel.addSuggestedSong(playlistId: String, song: Song, browseId: String) {
    YtMusicRepository.addToPlaylist(playlistId, listOf(song.videoId))
        .onSuccess { ids ->
            libraryStale = true
            // Only the page whose browseId matches drops the song from its suggestions; other
            // pages stay unchanged.
            _detailStack.value = _detailStack.value.map { page ->
                if (page.browseId != browseId) page
                else page.copy(suggestedSongs = page.suggestedSongs.filterNot { it.videoId == song.videoId })
            }
            // The set id looked up for this video may be absent, so null is passed on.
            appendToOpenPlaylist(browseId, song, ids[song.videoId])
        }
}
