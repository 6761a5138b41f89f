/*
 * Loads playlist shelf items from library playlists, or else from user playlists converted into
 * shelf items, and returns null when neither call yields a result.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.ShelfItem

internal suspend fun loadPlaylistShelfItems(): List<ShelfItem>? {
    // Try library playlists first.
    YtMusicRepository.libraryPlaylists().getOrNull()?.let { return it }

    // Fall back to user playlists.
    val userPlaylists = YtMusicRepository.userPlaylists().getOrNull()
    // Converted items get a VL-prefixed browse ID and no continuation token.
    return userPlaylists?.map {
        ShelfItem(
            title = it.title,
            subtitle = it.subtitle,
            thumbnailUrl = it.thumbnailUrl,
            continuationToken = null,
            browseId = "VL${it.playlistId}"
        )
    }
}
