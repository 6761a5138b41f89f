package com.music.bitchord.data.model

/** A titled row of an artist page (albums, singles, videos, playlists, related artists...). */
data class ArtistSection(
    val title: String,
    val items: List<ShelfItem>,
)
