package com.music.bitchord.playback

import com.music.bitchord.data.sources.SourceStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Streams chosen ahead of playback for a video id: another source's copy found while warming up,
 * kept so that playing the track takes it without searching again.
 */
object StreamChoice {
    /** How long a remembered stream is trusted; other sources' URLs are short-lived. */
    private const val LIFETIME_MS = 20 * 60_000L

    /** A remembered [stream]; [substitute] when it replaces YouTube's copy of the track. */
    data class Choice(val stream: SourceStream, val substitute: Boolean, val atMs: Long)

    /**
     * Keyed by video id; a later [remember] for the same id replaces the earlier choice.
     */
    private val choices = ConcurrentHashMap<String, Choice>()

    fun remember(videoId: String, stream: SourceStream, substitute: Boolean) {
        choices[videoId] = Choice(stream, substitute, System.currentTimeMillis())
    }

    /** The stream remembered for [videoId] while it is fresh; null when none is. */
    fun recall(videoId: String): Choice? {
        val choice = choices[videoId] ?: return null
        // Fresh for 20 minutes: remembered at 0 and recalled at 19:59 it is returned, at 20:00 it
        // is dropped.
        if (System.currentTimeMillis() - choice.atMs < LIFETIME_MS) return choice
        // The two-argument remove keeps a choice remembered meanwhile by another thread.
        choices.remove(videoId, choice)
        return null
    }
}
