/*
 * Deletes the playlist with the given ID by forwarding to Innertube.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

internal suspend fun deletePlaylistCall(playlistId: String) = Innertube.deletePlaylist(playlistId)
