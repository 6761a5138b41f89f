package com.music.bitchord.data.scrobbling

import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The first of several credited artists ("A, B & C feat. D" gives "A"). */
internal fun primaryArtist(artist: String): String =
    artist.split(Regex(",|&| feat\\.? | ft\\.? | x | and ", RegexOption.IGNORE_CASE)).first().trim().ifEmpty { artist }

/**
 * Sends now-playing updates and scrobbles for the playing song through [LastFM]. A song is scrobbled
 * once, after it has played for [scrobbleDelayPercent] of its length or [scrobbleDelaySeconds],
 * whichever comes first; songs shorter than [minSongDuration] seconds are not scrobbled.
 */
class ScrobbleManager(private val scope: CoroutineScope) {
    var minSongDuration = 30
    var scrobbleDelayPercent = 0.5f
    var scrobbleDelaySeconds = 240
    var useNowPlaying = true
    var usePrimaryArtistOnly = false

    private var song: Song? = null
    private var durationMs: Long? = null
    private var startedAtMs = 0L
    private var playedMs = 0L
    private var playingSinceMs: Long? = null
    /**
     * Volatile because the timer sets it on an IO thread while player callbacks read it.
     */
    @Volatile private var scrobbled = false
    private var timer: Job? = null

    /** Reports that [song] (of [durationMs]) is now playing or paused; another song starts over. */
    fun onPlayerStateChanged(isPlaying: Boolean, song: Song?, durationMs: Long?) {
        val now = System.currentTimeMillis()
        // Every state change stops the pending timer and banks the time played. The timer is
        // scheduled again below only if playback goes on.
        pauseClock(now)
        // Songs are compared by video id. A pause and resume of the same song keeps its played
        // time and scrobbled flag.
        if (song?.videoId != this.song?.videoId) {
            this.song = song
            startedAtMs = now
            playedMs = 0
            scrobbled = false
        }
        // A null duration keeps the last known one.
        if (durationMs != null) this.durationMs = durationMs
        // When paused or with no song, the clock stays stopped and no timer runs.
        if (!isPlaying || song == null) return
        playingSinceMs = now
        // Now playing is sent on every resume, not only when a song starts.
        if (useNowPlaying) scope.launch(Dispatchers.IO) {
            LastFM.updateNowPlaying(artistOf(song), song.title, song.albumName, this@ScrobbleManager.durationMs?.div(1000))
                .onFailure { TrackLog.d("BitChord", "Now playing failed: ${it.message}", song.videoId) }
        }
        scheduleScrobble(song)
    }

    /** Stops all timing; nothing more is sent. */
    fun destroy() {
        timer?.cancel()
        song = null
        playingSinceMs = null
    }

    private fun pauseClock(now: Long) {
        timer?.cancel()
        playingSinceMs?.let { playedMs += now - it }
        playingSinceMs = null
    }

    private fun scheduleScrobble(song: Song) {
        val length = durationMs
        // An unknown length is still scrobbled; the minimum length only applies when the length is
        // known.
        if (scrobbled || (length != null && length < minSongDuration * 1000L)) return
        // 180 000 ms at 0.5 gives min(90 000, 240 000) = 90 000. An unknown length gives 240 000.
        val threshold = minOf(length?.let { (it * scrobbleDelayPercent).toLong() } ?: Long.MAX_VALUE, scrobbleDelaySeconds * 1000L)
        // The scrobble is dated when the song first started, even after pauses.
        val startedAtSec = startedAtMs / 1000
        timer = scope.launch(Dispatchers.IO) {
            // Only the rest is waited for: with 60 000 of 90 000 ms already played, it waits 30
            // 000.
            delay((threshold - playedMs).coerceAtLeast(0))
            // Set before sending, so later schedules for the same song return at once.
            scrobbled = true
            // Sent outside the timer, so a pause right now does not cancel the request.
            scope.launch(Dispatchers.IO) {
                LastFM.scrobble(artistOf(song), song.title, song.albumName, length?.div(1000), startedAtSec)
                    .onFailure { TrackLog.d("BitChord", "Scrobble failed: ${it.message}", song.videoId) }
            }
        }
    }

    private fun artistOf(song: Song) = if (usePrimaryArtistOnly) primaryArtist(song.artist) else song.artist
}
