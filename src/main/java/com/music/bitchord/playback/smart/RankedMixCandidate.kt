package com.music.bitchord.playback.smart

/**
 * A mix candidate together with the score it is ranked by.
 */
data class RankedMixCandidate(
    val time: Double,
    val score: Double,
    val type: String,
    val rankScore: Double,
    /** Source-track seconds removed from the outgoing tail. */
    val discardedMusicSeconds: Double = 0.0,
    /** False when the candidate could not be measured. */
    val measured: Boolean = true,
)
