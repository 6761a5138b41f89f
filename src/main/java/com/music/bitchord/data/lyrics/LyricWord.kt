package com.music.bitchord.data.lyrics

/**
 * Times are milliseconds; endMs is expected not before startMs.
 */
data class LyricWord(
    val startMs: Long,
    val endMs: Long,
    val text: String,    // single word as sung
)
