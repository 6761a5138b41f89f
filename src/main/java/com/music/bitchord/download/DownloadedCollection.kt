package com.music.bitchord.download

import com.music.bitchord.data.model.Song

/** A [SavedCollection] as the library shows it: opened through [browseId], with the [songs] still on the device. */
data class DownloadedCollection(val browseId: String, val title: String, val thumbnailUrl: String?, val songs: List<Song>)
