package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

/** An album or playlist with its songs. */
class AlbumEntry(
    val title: String,
    val artist: String,
    val thumbnailUrl: String?,
    val playlist: Boolean,
    val songs: List<Song>,
    val collection: Boolean,
    val key: String,
)
