package com.music.bitchord.playback

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.sources.SourceStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** LRU audio cache keyed by video id, plus prefetch helpers. */
object AudioCache {

  val evictor = DynamicLruCacheEvictor(AppSettings.audioCacheLimitBytes.value)
  lateinit var cache: SimpleCache

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Re-applies cache limit changes from settings immediately. */
  @UnstableApi
  fun init() {
    scope.launch {
      AppSettings.audioCacheLimitBytes.collect { bytes ->
        evictor.maxBytes = bytes
        // Applying at once trims the cache to a lowered limit without waiting for the next write.
        // This needs cache to be assigned before the first value is collected.
        evictor.applyNow(cache)
      }
    }
  }

  /** Local files and content URIs bypass the cache; everything else goes through it. */
  @UnstableApi
  fun playbackFactory(upstreamFactory: DataSource.Factory): DataSource.Factory = DataSource.Factory {
    val cacheDs = CacheDataSource.Factory()
      .setCache(cache)
      .setUpstreamDataSourceFactory(upstreamFactory)
      .createDataSource()
    val upstreamDs = upstreamFactory.createDataSource()
    object : DataSource {
      private var activeDs: DataSource = cacheDs

      // The listener goes to both delegates because the route is only known at open time.
      override fun addTransferListener(transferListener: TransferListener) {
        cacheDs.addTransferListener(transferListener)
        upstreamDs.addTransferListener(transferListener)
      }

      override fun open(dataSpec: DataSpec): Long {
        // Each open picks the delegate for that spec, so one instance can switch between cache and
        // upstream across opens; read, getUri and close always go to whichever was chosen last.
        activeDs = if (dataSpec.uri.scheme == "file" || dataSpec.uri.scheme == "content") {
          upstreamDs
        } else {
          cacheDs
        }
        return activeDs.open(dataSpec)
      }

      override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return activeDs.read(buffer, offset, length)
      }

      override fun getUri(): Uri? = activeDs.uri

      override fun close() {
        activeDs.close()
      }
    }
  }

  @UnstableApi
  object NoUpstream : DataSource.Factory {
    /**
     * open and read always throw, so a CacheDataSource built on this factory only serves spans
     * already in the cache.
     */
    override fun createDataSource(): DataSource = object : DataSource {
      override fun open(dataSpec: DataSpec): Long =
        throw IOException("Automix analysis reads only cached bytes; no upstream is wired up")

      override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        throw IOException("Automix analysis reads only cached bytes; no upstream is wired up")

      override fun addTransferListener(transferListener: TransferListener) = Unit

      override fun close() = Unit

      override fun getUri(): Uri? = null
    }
  }

  @UnstableApi
  fun clear(onComplete: () -> Unit) {
    scope.launch {
      // Keys are copied first so removeResource does not change the set being iterated.
      val keys = cache.keys.toList()
      keys.forEach { cache.removeResource(it) }
      withContext(Dispatchers.Main) { onComplete() }
    }
  }

  /** Cached byte ranges of [videoId], in file order. */
  @UnstableApi
  fun cachedSummary(videoId: String): String =
    cache.getCachedSpans(videoId)
      .sortedBy { it.position }
      .joinToString { "${it.position}-${it.position + it.length}" }

  /** After the grace period, caches the first ~1 MB of [next], then the whole file. */
  @UnstableApi
  suspend fun warmNext(next: String) {
    delay(WARMUP_DELAY_MS)
    // Caches bytes 0 to 1,048,576 first so playback start is covered before the rest of the file
    // is fetched.
    fetch(next, 0, 1024 * 1024L)
    fetchWhole(next)
  }

  /** Resolves streams for up to [WARMUP_QUEUE_DISTANCE] upcoming tracks after the grace period. */
  @UnstableApi
  suspend fun warmQueue(videoIds: List<String>, next: String, warmed: SourceStream?, cacheBytes: Boolean) {
    delay(WARMUP_DELAY_MS)
    val targets = videoIds.take(WARMUP_QUEUE_DISTANCE)
    // When bytes are cached, the first track is already warmed by warmNext.
    val warmTargets = if (cacheBytes) targets.drop(1) else targets
    for (id in warmTargets) {
      // Skips resolving the next track when its stream was already handed in.
      if (id == next && warmed != null) continue
      runCatching {
        StreamResolver.resolve(id)
      }.onFailure { err ->
        TrackLog.d(TAG, "queue warm-up skipped $id: ${err.message}", id)
      }
      // Spaces resolve calls 500 ms apart so warm-up requests go out one at a time.
      delay(500)
    }
  }

  @UnstableApi
  suspend fun fetchWhole(videoId: String) = fetch(videoId, 0, C.LENGTH_UNSET.toLong())

  @UnstableApi
  suspend fun fetch(videoId: String, position: Long, length: Long) {
    val upstream = DefaultHttpDataSource.Factory()
    val cacheDs = CacheDataSource.Factory()
      .setCache(cache)
      .setUpstreamDataSourceFactory(upstream)
      .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE)
      .createDataSource()
    try {
      // The cache key is the video id, not the stream URI, so spans stay shared when the resolved
      // URL changes between calls.
      cacheDs.open(
        DataSpec.Builder()
          .setUri(FileStreamCache.youtubeStreamUri(videoId))
          .setPosition(position)
          .setLength(length)
          .setKey(videoId)
          .build(),
      )
      // Bytes are discarded; reading to end of input is what makes CacheDataSource write the range
      // into the cache. A fresh 64 KB buffer is allocated on every read.
      while (cacheDs.read(ByteArray(PREFETCH_CHUNK), 0, PREFETCH_CHUNK) != C.RESULT_END_OF_INPUT) Unit
    } catch (_: Exception) {
    } finally {
      runCatching { cacheDs.close() }
    }
  }

  private const val TAG = "BitChord"
  private const val WARMUP_DELAY_MS = 8_000L
  private const val WARMUP_QUEUE_DISTANCE = 2
  private const val PREFETCH_CHUNK = 64 * 1024
}
