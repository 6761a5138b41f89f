package com.music.bitchord.playback.smart

/** A mix's overlap length, the number of beats the transition spans, and the incoming track's playback rate. */
internal data class Overlap(
    val overlap: Double,
    val transitionBeats: Int,
    val incomingPlaybackRate: Double,
)
