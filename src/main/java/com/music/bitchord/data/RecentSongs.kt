package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.Song

/**
 * The signed-in user's listening history. Empty when not signed in or the
 * history can't be read.
 */
suspend fun recents(): List<Song> {
    // No cookie means signed out, so skip the network call entirely.
    if (Innertube.cookie == null) return emptyList()
    // Any fetch failure, including parse errors, yields an empty history.
    val rows = runCatching { YtMusicRepository.fetchHistory() }.getOrElse { return emptyList() }
    return rows.ifEmpty { emptyList() }
}
