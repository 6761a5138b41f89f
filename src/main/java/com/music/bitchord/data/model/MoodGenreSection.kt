package com.music.bitchord.data.model

/** A titled group of mood / genre tiles on the Explore page. */
data class MoodGenreSection(
    val title: String,
    val items: List<MoodGenre>,
)
