package com.music.bitchord.data.model

/** A titled row of cards on the home, library or mood page. */
data class HomeShelf(
    val title: String,
    val items: List<ShelfItem>,
)
