package com.music.bitchord.data.lyrics

import android.util.LruCache
import com.music.bitchord.data.DebugLog
import kotlinx.coroutines.CancellationException

/** Lyrics that were found, and the provider they came from. */
data class LyricsResult(val lines: List<LyricLine>, val source: LyricsSource)

/** Asks the enabled lyrics providers in the user's order and keeps the best answer. */
object LyricsRepository {
    // Both the player and the service ask for the playing track; one fetch serves both.
    private val cache = LruCache<String, LyricsResult>(32)

    /**
     * The providers in [attempt], taken in [order], are asked one by one. The first synced answer
     * wins (with [prioritizePerfect], only a word-synced one wins outright, a line-synced one is
     * kept in case none follows); an unsynced answer is kept only until a later provider has synced
     * lines. Null when no provider has lyrics.
     */
    suspend fun lyrics(
        videoId: String,
        title: String,
        artist: String,
        durationMs: Long,
        album: String?,
        attempt: Set<LyricsSource>,
        order: List<LyricsSource>,
        prioritizePerfect: Boolean,
    ): LyricsResult? {
        // The key holds the enabled providers in order and the priority flag, so changing either
        // misses the cache. Title, artist and album are not in it.
        val key = "$videoId|$durationMs|${order.filter { it in attempt }}|$prioritizePerfect"
        // Only found lyrics are cached; a track with none is asked for again on every call.
        cache.get(key)?.let { return it }
        val query = LyricsQuery(title, artist, album, durationMs)
        var synced: LyricsResult? = null
        var plain: LyricsResult? = null
        for (source in order.filter { it in attempt }) {
            val lines = try {
                when (source) {
                    LyricsSource.LRCLIB -> Lrclib.lyrics(query)
                    LyricsSource.NETEASE -> NetEase.lyrics(query)
                    LyricsSource.GENIUS -> Genius.lyrics(query)
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is passed on so the whole lookup stops instead of moving on to the
                // next provider.
                throw cancelled
            } catch (e: Exception) {
                DebugLog.w("BitChord", "${source.label} lyrics failed for $videoId: ${e.message}")
                // A provider that throws counts the same as one with no lyrics.
                null
            } ?: continue
            val result = LyricsResult(lines, source)
            when {
                // A word-synced answer always ends the search. Without the priority flag, any
                // answer with a line after 0 ends it too.
                lines.any { it.isWordSynced } || (!prioritizePerfect && lines.any { it.timeMs > 0 }) -> {
                    synced = result
                    break
                }
                // With the priority flag, the first line-synced answer is kept and later ones are
                // ignored while the search goes on.
                lines.any { it.timeMs > 0 } -> if (synced == null) synced = result
                // Only the first unsynced answer is kept.
                plain == null -> plain = result
            }
        }
        return (synced ?: plain)?.also { cache.put(key, it) }
    }
}
