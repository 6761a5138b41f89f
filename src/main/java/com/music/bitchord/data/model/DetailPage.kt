package com.music.bitchord.data.model

/** One entry of the detail-page stack: an album, playlist, artist or local collection. */
data class DetailPage(
    val browseId: String,
    val type: BrowseType,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val songs: UiState<List<Song>> = UiState.Loading,
    val sections: List<ArtistSection> = emptyList(),
    val suggestedSongs: List<Song> = emptyList(),
    val library: LibraryState? = null,
    val description: String? = null,
    val subscriberCountText: String? = null,
    val monthlyListenerCount: String? = null,
    val subscription: SubscriptionState? = null,
)
