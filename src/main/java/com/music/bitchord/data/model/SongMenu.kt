package com.music.bitchord.data.model

/** What a track's menu tells: its like status and where its album and artist open. */
data class SongMenu(
    val likeStatus: LikeStatus?,
    val albumBrowseId: String?,
    val artistBrowseId: String?,
)
