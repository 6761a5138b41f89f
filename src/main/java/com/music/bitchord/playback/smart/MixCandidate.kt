package com.music.bitchord.playback.smart

/** A possible mix-out moment for one track and its score. */
data class MixCandidate(
    /** Offset into this track, in seconds. */
    val time: Double,
    /** Estimated musical score. */
    val score: Double,
    /** Which kind of moment this candidate starts. */
    val type: String,
)
