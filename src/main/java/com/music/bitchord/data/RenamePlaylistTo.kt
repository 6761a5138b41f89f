/*
 * Hands the playlist id and new title straight to Innertube.renamePlaylist.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** Rename a playlist. */
suspend fun renamePlaylist(playlistId: String, title: String) {
    Innertube.renamePlaylist(playlistId, title)
}
