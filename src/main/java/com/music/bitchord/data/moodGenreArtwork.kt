package com.music.bitchord.data

import com.music.bitchord.data.model.ShelfItem

/** A mood/genre tile's artwork URL. */
val ShelfItem.moodGenreArtwork: String? get() = thumbnailUrl
