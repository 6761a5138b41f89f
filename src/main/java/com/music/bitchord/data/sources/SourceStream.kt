package com.music.bitchord.data.sources

/**
 * What playback gets back: a stream URL and the headers it must be fetched with.
 */
data class SourceStream(
    val url: String,
    val format: StreamFormat = StreamFormat(),
    /** Headers the [url] MUST be fetched with, if any. */
    val headers: Map<String, String> = emptyMap(),
    /**
     * This source could not serve what was asked, and this is all it has.
     */
    val belowRequest: Boolean = false,
    /**
     * Length of the stream in seconds, when known.
     */
    val durationSec: Int? = null,
)
