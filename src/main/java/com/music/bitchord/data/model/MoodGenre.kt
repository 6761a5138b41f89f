package com.music.bitchord.data.model

/** One mood or genre tile; [browseId] + [params] open its page, [artwork] is filled in later. */
data class MoodGenre(
    val title: String,
    val browseId: String,
    val params: String,
    val artwork: String? = null,
)
