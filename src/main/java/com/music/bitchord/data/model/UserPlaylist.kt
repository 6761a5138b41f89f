package com.music.bitchord.data.model

/** A playlist of the listener's own. */
data class UserPlaylist(
    val playlistId: String,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
) {
    /** The browse id that opens this playlist. */
    val browseId: String get() = "VL$playlistId"
}
