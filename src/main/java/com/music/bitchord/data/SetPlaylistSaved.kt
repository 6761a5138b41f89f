package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** Save or unsave a playlist/album to the library. */
suspend fun setSaved(playlistId: String, saved: Boolean) {
    // Saved true adds to the library and false removes it.
    Innertube.ratePlaylist(playlistId, saved)
}
