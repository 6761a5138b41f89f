package com.music.bitchord.data.model

/** A track's rating, as YouTube Music names it. */
enum class LikeStatus {
    /**
     * INDIFFERENT is the neutral rating, neither liked nor disliked.
     */
    LIKE,
    DISLIKE,
    INDIFFERENT,
}
