package com.music.bitchord.data.model

/** The Library screen: liked songs, songs added to the library, and the library's shelves. */
data class LibraryPage(
    val likedSongs: List<Song>,
    val added: List<Song>,
    val shelves: List<HomeShelf>,
)
