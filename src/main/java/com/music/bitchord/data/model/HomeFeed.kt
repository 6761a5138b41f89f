package com.music.bitchord.data.model

/** One page of the home feed and the token for the next page, if any. */
data class HomeFeed(
    val shelves: List<HomeShelf>,
    val continuation: String?,
)
