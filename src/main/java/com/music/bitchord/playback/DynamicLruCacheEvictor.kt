package com.music.bitchord.playback

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.CacheSpan
import java.util.TreeSet

/**
 * Evicts the least recently used spans once the cache grows past [maxBytes]. Unlike the stock LRU
 * evictor, the limit can change while the cache is open; [applyNow] trims to a lowered limit at once.
 */
@UnstableApi
class DynamicLruCacheEvictor(@Volatile var maxBytes: Long) : CacheEvictor {
    /**
     * Ordered by last touch, oldest first. The span itself breaks ties, so two spans touched in
     * the same millisecond are both kept in the set.
     */
    private val spans = TreeSet<CacheSpan>(compareBy<CacheSpan>({ it.lastTouchTimestamp }, { it }))
    private var currentSize = 0L

    /**
     * Touches are needed so that a span read again moves to the young end of the eviction order.
     */
    override fun requiresCacheSpanTouches() = true

    override fun onCacheInitialized() = Unit

    override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) {
        // An unknown length makes no room in advance; the span is trimmed for once it is added.
        if (length != -1L) evict(cache, length)
    }

    override fun onSpanAdded(cache: Cache, span: CacheSpan) {
        synchronized(this) {
            spans.add(span)
            currentSize += span.length
        }
        evict(cache, 0)
    }

    override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
        synchronized(this) {
            if (spans.remove(span)) currentSize -= span.length
        }
    }

    /**
     * A touch swaps the old span for one with a new timestamp. Removing first keeps the size from
     * counting the span twice.
     */
    override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
        onSpanRemoved(cache, oldSpan)
        onSpanAdded(cache, newSpan)
    }

    /** Trims [cache] to the current [maxBytes]. */
    fun applyNow(cache: Cache) = evict(cache, 0)

    private fun evict(cache: Cache, requiredSpace: Long) {
        while (true) {
            // removeSpan calls back into onSpanRemoved, so the oldest span is picked under the lock
            // and removed outside it.
            val oldest = synchronized(this) {
                if (currentSize + requiredSpace <= maxBytes || spans.isEmpty()) null else spans.first()
            } ?: return
            cache.removeSpan(oldest)
            // A span the cache no longer knows is dropped here so the loop cannot spin on it.
            synchronized(this) { if (spans.remove(oldest)) currentSize -= oldest.length }
        }
    }
}
