/*
 * Creates a playlist on the server and changes local state only when that call succeeds. On
 * success it marks the playlist as owned, flags the library as stale, and builds a local entry
 * from the name and optional song. That entry goes first in both the playlist list and the Library
 * shelf, so nothing has to be refetched.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UserPlaylist

/** Creates a playlist (optionally seeded with [initialSong]) and, on success, puts it first in the list and shelf. */
suspend fun MainViewModel.createPlaylist(
    name: String,
    privacy: PlaylistPrivacy,
    initialSong: Song?,
) {
    // listOfNotNull turns a null initialSong into an empty list, so the playlist is created with
    // no songs and an empty subtitle.
    YtMusicRepository.createPlaylist(name, privacy, listOfNotNull(initialSong?.videoId))
        .onSuccess { playlistId ->
            setPlaylistOwned("VL$playlistId", true)
            libraryStale = true
            val created = UserPlaylist(
                playlistId = playlistId,
                title = name,
                subtitle = if (initialSong != null) "1 song" else "",
                thumbnailUrl = initialSong?.thumbnailUrl,
            )
            // Any existing entry with the same id is dropped before the new one is prepended, so
            // the list never holds two entries for it.
            _playlists.value = listOf(created) + _playlists.value.filter { it.playlistId != created.playlistId }
            editPlaylistShelf { cur ->
                listOf(ShelfItem(created.title, created.subtitle, created.thumbnailUrl, null, created.browseId)) +
                    cur.filter { it.browseId != created.browseId }
            }
        }
}
