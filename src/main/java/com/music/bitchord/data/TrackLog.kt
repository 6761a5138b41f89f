package com.music.bitchord.data

import android.util.Log
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.asContextElement
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext

/**
 * The per-track diagnostic log: every line goes to the system log and is kept in memory with the
 * video id it concerns, so [forTrack] can give the listener the story of one track to copy. A line
 * logged without an id belongs to the track named by the coroutine's [about] element, if any.
 */
object TrackLog {
    /**
     * Bounded: the oldest line is dropped once 2000 are kept.
     */
    private const val MAX_LINES = 2000

    private class Line(val timeMs: Long, val level: Char, val tag: String, val message: String, val videoId: String?)

    private val lines = ArrayDeque<Line>()
    /**
     * Carried by asContextElement, so the id follows a coroutine across the threads it resumes on.
     */
    private val currentTrack = ThreadLocal<String?>()

    /** A coroutine context element that files the coroutine's id-less lines under [videoId]. */
    fun about(videoId: String): CoroutineContext = currentTrack.asContextElement(videoId)

    /**
     * The default is read when called, on the calling thread and coroutine.
     */
    fun d(tag: String, message: String, videoId: String? = currentTrack.get()) {
        Log.d(tag, message)
        keep('D', tag, message, videoId)
    }

    fun w(tag: String, message: String, videoId: String? = currentTrack.get()) {
        Log.w(tag, message)
        keep('W', tag, message, videoId)
    }

    /**
     * Locked, since lines are logged from any thread.
     */
    private fun keep(level: Char, tag: String, message: String, videoId: String?) = synchronized(lines) {
        // The 2001st line evicts the first, so a long session loses a track's early lines.
        if (lines.size >= MAX_LINES) lines.removeFirst()
        lines.addLast(Line(System.currentTimeMillis(), level, tag, message, videoId))
    }

    /** The text copied for [song]: the track, its lossless-race figures from [stats], then its lines. */
    fun forTrack(song: Song, stats: NerdStats.Snapshot): String {
        // A new formatter per call, as SimpleDateFormat must not be shared between threads.
        val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        // Copied under the lock and formatted outside it, so logging isn't held up while the text
        // is built.
        val own = synchronized(lines) { lines.filter { it.videoId == song.videoId } }
        return buildString {
            append("${song.title} — ${song.artist} (${song.videoId})")
            // Matched against the song's video id, like the lines.
            if (stats.raceMediaId == song.videoId) append("\nlossless race running")
            if (stats.lastRaceMediaId == song.videoId && stats.lastRaceMs != null) {
                append("\nlossless race took ${stats.lastRaceMs} ms")
            }
            own.forEach { append("\n${clock.format(Date(it.timeMs))} ${it.level}/${it.tag}: ${it.message}") }
        }
    }
}
