package com.music.bitchord.data.model

/**
 * An artist page: header, top songs and sections. [moreSongsBrowseId] lists all of the artist's
 * songs when the page shows only a few.
 */
data class ArtistPage(
    val name: String,
    val thumbnailUrl: String?,
    val description: String?,
    val subscriberCountText: String?,
    val monthlyListenerCount: String?,
    val subscription: SubscriptionState?,
    val songs: List<Song>,
    val sections: List<ArtistSection>,
    val moreSongsBrowseId: String?,
)
