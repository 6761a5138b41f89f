package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** Remove entries from a playlist. */
suspend fun removeFromPlaylist(playlistId: String, entries: List<Pair<String, String>>) {
    // Each pair is passed unchanged; an empty list is still sent.
    Innertube.removeFromPlaylist(playlistId, entries)
}
