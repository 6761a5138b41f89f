package com.music.bitchord.data.sources

import com.music.bitchord.data.model.Song
import kotlin.math.abs

/** Tells which of another source's tracks is the same recording as a wanted one. */
object TrackMatcher {
    /** The track being looked for; [durationSec] is null when its length is unknown. */
    data class Target(
        val title: String,
        val artist: String,
        val durationSec: Int?,
        val album: String? = null,
        val isExplicit: Boolean = false,
        val isVideo: Boolean = false,
    )

    /** Lengths further apart than this (seconds) are another recording; [STRICT_SECONDS] when lengths must agree. */
    private const val LOOSE_SECONDS = 10
    private const val STRICT_SECONDS = 3

    fun targetOf(song: Song) = Target(
        song.title, song.artist, secondsOf(song.durationText), song.albumName, song.isExplicit, song.isVideo,
    )

    /** "3:04" or "1:02:03" in seconds; null for a blank or malformed text. */
    fun secondsOf(text: String?): Int? {
        // Null text, or text that is blank after trimming, gives null.
        val parts = text?.trim()?.takeIf { it.isNotEmpty() }?.split(':') ?: return null
        // More than three parts, e.g. "1:2:3:4", is refused.
        if (parts.size > 3) return null
        // "1:02:03" gives ((1×60)+2)×60+3 = 3723. Any part that is not a number makes the whole
        // result null.
        return parts.fold(0) { total, part -> total * 60 + (part.trim().toIntOrNull() ?: return null) }
    }

    /**
     * The candidate that is [target]'s recording, or null. Titles must agree once bracketed
     * additions are dropped; with [strictLength] both lengths must be known and close. Candidates
     * sharing an artist, then of the same explicitness and album, then of the nearest length come
     * first; a candidate sharing no artist is refused only when [requireSharedArtist].
     */
    fun matching(candidates: List<Song>, target: Target, strictLength: Boolean, requireSharedArtist: Boolean): Song? {
        // normalize turns "Title (Live) feat. Someone!" into "title"; candidate titles must equal
        // this exactly.
        val title = normalize(titleOf(target))
        val artists = artistsOf(target.artist)
        // The filters drop candidates and the sort only orders the ones left, so the first
        // survivor wins.
        return candidates
            .filter { normalize(it.title) == title }
            .filter { !requireSharedArtist || artistsOf(it.artist).any(artists::contains) }
            .filter { lengthFits(secondsOf(it.durationText), target.durationSec, strictLength) }
            .sortedWith(
                compareByDescending<Song> { artistsOf(it.artist).any(artists::contains) }
                    .thenByDescending { it.isExplicit == target.isExplicit }
                    .thenByDescending { target.album != null && normalize(it.albumName.orEmpty()) == normalize(target.album) }
                    .thenBy { gap(secondsOf(it.durationText), target.durationSec) },
            )
            .firstOrNull()
    }

    /** Whether [song] is beyond doubt [target]: a shared artist and lengths within [STRICT_SECONDS]. */
    fun identifies(song: Song, target: Target): Boolean =
        artistsOf(song.artist).any(artistsOf(target.artist)::contains) &&
            gap(secondsOf(song.durationText), target.durationSec) <= STRICT_SECONDS

    private fun lengthFits(candidate: Int?, wanted: Int?, strict: Boolean): Boolean = when {
        // With the target's length unknown, every candidate fits, even in strict mode.
        wanted == null -> true
        // A candidate of unknown length passes only the loose check.
        candidate == null -> !strict
        else -> abs(candidate - wanted) <= if (strict) STRICT_SECONDS else LOOSE_SECONDS
    }

    /**
     * An unknown length gives Int.MAX_VALUE, which sorts such candidates last and always fails
     * identifies.
     */
    private fun gap(candidate: Int?, wanted: Int?): Int =
        if (candidate == null || wanted == null) Int.MAX_VALUE else abs(candidate - wanted)

    /** A music video's title without its "Artist - " lead, so it compares with the song's title. */
    private fun titleOf(target: Target): String =
        if (target.isVideo && target.title.contains(" - ")) target.title.substringAfter(" - ") else target.title

    /** Lower case, bracketed parts and "feat." tails dropped, punctuation folded into single spaces. */
    private fun normalize(text: String): String = text.lowercase()
        .replace(Regex("\\s*[(\\[].*?[)\\]]"), "")
        .replace(Regex("\\s+(feat\\.?|ft\\.?|featuring)\\s.*"), "")
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

    /**
     * "A & B feat. C" gives {"a", "b", "c"}. Splitting is case-insensitive, and " - Topic" is
     * removed from a part only when it ends the text exactly.
     */
    private fun artistsOf(text: String): Set<String> =
        text.split(Regex(",|&|\\s+(feat\\.?|ft\\.?|featuring|and|x)\\s+", RegexOption.IGNORE_CASE))
            .map { normalize(it.removeSuffix(" - Topic")) }
            .filter { it.isNotEmpty() }
            .toSet()
}
