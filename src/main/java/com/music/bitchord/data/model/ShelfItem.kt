package com.music.bitchord.data.model

/**
 * One card on a shelf: a song ([videoId] set) or a browsable album, playlist or artist ([browseId]
 * set). [continuationToken] pages a shelf that has more items.
 */
data class ShelfItem(
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val continuationToken: String?,
    val browseId: String?,
    val videoId: String? = null,
)

/** The cards of a section row are shelf items. */
typealias SectionItem = ShelfItem
