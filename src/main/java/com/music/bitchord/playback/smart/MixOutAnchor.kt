package com.music.bitchord.playback.smart

/**
 * Where on the outgoing track the overlap begins, plus which kind of moment it anchored on.
 */
data class MixOutAnchor(
    val time: Double,
    val type: String,
    /** Source-track seconds removed from the outgoing tail. */
    val discardedMusicSeconds: Double,
)
