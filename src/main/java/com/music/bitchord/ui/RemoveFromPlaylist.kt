package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState

/** Drop a track from one of your playlists, using the (playlist, setVideoId) pair a track
 *  from that playlist carries. On success the library is marked stale for the next fetch
 *  and, if that playlist page is open right now, its loaded song list updates in place. */
suspend fun MainViewModel.removeFromPlaylist(
    playlistId: String,
    setVideoId: String,
    song: Song,
    browseId: String,
) {
    // The repository takes a list of (setVideoId, videoId) pairs; this passes a single pair.
    YtMusicRepository.removeFromPlaylist(playlistId, listOf(setVideoId to song.videoId))
        .onSuccess {
            // Marked stale only after the server confirms the removal.
            libraryStale = true
            // Live edit: if this playlist page is open, take the track out of its list.
            _detailStack.value = _detailStack.value.map { page ->
                val songs = (page.songs as? UiState.Success<List<Song>>)?.data
                // Pages whose songs are still loading or failed are left unchanged.
                if (page.browseId == browseId && songs != null) page.copy(
                    songs = UiState.Success(songs.filterNot { it.setVideoId == setVideoId }),
                ) else page
            }
        }
    // Failure is silent: the row stays put.
}
