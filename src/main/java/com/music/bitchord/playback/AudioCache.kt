package com.music.bitchord.playback

import android.content.Context
import android.media.MediaDataSource
import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.ContentMetadataMutations
import androidx.media3.datasource.cache.SimpleCache
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.innertube.StreamResolver
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.sources.SourceStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** LRU audio cache keyed by video id, plus prefetch helpers. */
object AudioCache {

  val evictor = DynamicLruCacheEvictor(AppSettings.audioCacheLimitBytes.value)
  lateinit var cache: SimpleCache

  /**
   * Where fetches read from when the bytes are not cached yet. The playback service sets its resolving
   * HTTP source here, so app stream URIs are resolved the same way for warming as for playback.
   */
  @UnstableApi
  var upstream: DataSource.Factory = DefaultHttpDataSource.Factory()

  /** Video ids whose analysis head is being fetched; whoever starts a fetch adds the id first. */
  val analysisHeadsInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private var folder: File? = null

  /** Opens the cache in [context]'s cache folder; one already open there is kept. */
  @UnstableApi
  fun open(context: Context) {
    val dir = File(context.cacheDir, "audio")
    val first = !::cache.isInitialized
    if (!first) {
      if (dir == folder) return
      cache.release()
    }
    cache = SimpleCache(dir, evictor, StandaloneDatabaseProvider(context))
    folder = dir
    if (first) init()
  }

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
      cache.keys.toList().forEach { cache.removeResource(it) }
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
    fetch(next, Uri.parse(FileStreamCache.youtubeStreamUri(next)), 0, 1024 * 1024L)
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
  suspend fun fetchWhole(videoId: String) = fetch(videoId, Uri.parse(FileStreamCache.youtubeStreamUri(videoId)), 0, C.LENGTH_UNSET.toLong())

  /**
   * Caches [length] bytes of [uri] from [position] under [videoId]. With [allowShortContent], a range
   * that runs past the end of the stream counts as complete rather than as a failure.
   */
  @UnstableApi
  suspend fun fetch(videoId: String, uri: Uri, position: Long, length: Long, allowShortContent: Boolean = false) {
    val cacheDs = CacheDataSource.Factory()
      .setCache(cache)
      .setUpstreamDataSourceFactory(upstream)
      .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE)
      .createDataSource()
    claimRendition(videoId, uri)
    try {
      // The cache key is the video id, not the stream URI, so spans stay shared when the resolved
      // URL changes between calls.
      cacheDs.open(
        DataSpec.Builder()
          .setUri(uri)
          .setPosition(position)
          .setLength(length)
          .setKey(videoId)
          .build(),
      )
      // Bytes are discarded; reading to end of input is what makes CacheDataSource write the range
      // into the cache. A fresh 64 KB buffer is allocated on every read.
      while (cacheDs.read(ByteArray(PREFETCH_CHUNK), 0, PREFETCH_CHUNK) != C.RESULT_END_OF_INPUT) Unit
    } catch (e: Exception) {
      if (!(allowShortContent && e is IOException && DataSourceException.isCausedByPositionOutOfRange(e))) {
        TrackLog.d(TAG, "fetch of $videoId stopped: ${e.message}", videoId)
      }
    } finally {
      runCatching { cacheDs.close() }
    }
  }

  /** A cached copy of one stream: its cache key, full length when known, and bytes held. */
  data class Rendition(val key: String, val contentLength: Long?, val cachedBytes: Long) {
    /** Every byte of the stream is in the cache. */
    val filled: Boolean get() = contentLength != null && cachedBytes >= contentLength
  }

  /** The cache key of [uri]: app track URIs are keyed by video id, stream URLs by themselves. */
  fun keyOf(uri: Uri): String =
    if (uri.scheme == PLAYBACK_SCHEME) uri.lastPathSegment.orEmpty() else uri.toString()

  /** What the cache holds of [uri]. */
  @UnstableApi
  fun rendition(uri: Uri): Rendition {
    val key = keyOf(uri)
    val length = ContentMetadata.getContentLength(cache.getContentMetadata(key)).takeIf { it != C.LENGTH_UNSET.toLong() }
    return Rendition(key, length, if (length != null) cache.getCachedBytes(key, 0, length) else 0L)
  }

  /** Drops every cached byte of [uri], e.g. after it failed to play. */
  @UnstableApi
  fun discard(uri: Uri) = cache.removeResource(keyOf(uri))

  /** Drops the cached copy of the stream at [uri], so the next read fills it from the start. */
  @UnstableApi
  fun discardRendition(uri: Uri) = cache.removeResource(keyOf(uri))

  /** Caches [length] bytes of [uri] from [position] under its own key, stopping when the caller is cancelled. */
  @UnstableApi
  suspend fun warmRange(uri: Uri, position: Long, length: Long) = withContext(Dispatchers.IO) {
    val cacheDs = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstream).createDataSource()
    val spec = DataSpec.Builder().setUri(uri).setPosition(position).setLength(length).setKey(keyOf(uri)).build()
    coroutineScope { pullCache(CacheWriter(cacheDs, spec, null, null)) }
  }

  /**
   * Makes [key] hold bytes of the stream at [uri] only: bytes cached from another copy of the track
   * (another format or source) are dropped first, since spans of two copies cannot be read as one.
   */
  @UnstableApi
  fun claimRendition(key: String, uri: Uri) {
    // Stream URLs of one copy differ only in their signing; the itag names a YouTube format.
    val tag = "${uri.host}${uri.path}" + (uri.getQueryParameter("itag")?.let { "?itag=$it" } ?: "")
    val held = cache.getContentMetadata(key).get(RENDITION_TAG, null as String?)
    if (held == tag) return
    if (held != null) {
      TrackLog.d(TAG, "cached copy of $key is another rendition; dropping it", key)
      cache.removeResource(key)
    }
    cache.applyContentMetadataMutations(key, ContentMetadataMutations().set(RENDITION_TAG, tag))
  }

  /**
   * The cached bytes of [key] as a seekable source for analysis, or null when the full length is not
   * known; reads of bytes not in the cache fail instead of fetching them.
   */
  @UnstableApi
  fun analysisSource(key: String): MediaDataSource? {
    val length = ContentMetadata.getContentLength(cache.getContentMetadata(key)).takeIf { it > 0 } ?: return null
    val cacheDs = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(NoUpstream).createDataSource()
    return object : MediaDataSource() {
      override fun getSize(): Long = length

      override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= length) return -1
        if (size <= 0) return 0
        val wanted = minOf(size.toLong(), length - position)
        cacheDs.open(DataSpec.Builder().setUri(Uri.EMPTY).setKey(key).setPosition(position).setLength(wanted).build())
        try {
          var read = 0
          while (read < wanted) {
            val n = cacheDs.read(buffer, offset + read, (wanted - read).toInt())
            if (n == C.RESULT_END_OF_INPUT) break
            read += n
          }
          return if (read == 0) -1 else read
        } finally {
          cacheDs.close()
        }
      }

      override fun close() = Unit
    }
  }

  /** How many leading bytes of a stream of [contentLength] bytes automix analysis reads. */
  fun analysisHeadSize(contentLength: Long): Long =
    if (contentLength <= 0) ANALYSIS_HEAD_DEFAULT
    else (contentLength / 4).coerceIn(ANALYSIS_HEAD_MIN, ANALYSIS_HEAD_MAX).coerceAtMost(contentLength)

  /**
   * Prepares the analysis head of [videoId]: false when its first [headSize] bytes are already cached,
   * otherwise drops any partly cached head so the fetch writes it whole, and gives true.
   */
  @UnstableApi
  fun clearPartialHead(videoId: String, headSize: Long): Boolean {
    if (cache.isCached(videoId, 0, headSize)) return false
    cache.getCachedSpans(videoId).filter { it.position < headSize }.forEach { cache.removeSpan(it) }
    return true
  }

  /** Stores the full length of [videoId]'s stream with its cached bytes. */
  @UnstableApi
  fun recordContentLength(videoId: String, length: Long) {
    cache.applyContentMetadataMutations(videoId, ContentMetadataMutations().also { ContentMetadataMutations.setContentLength(it, length) })
  }

  private const val TAG = "BitChord"
  private const val RENDITION_TAG = "custom_rendition"
  private const val ANALYSIS_HEAD_DEFAULT = 1024 * 1024L
  private const val ANALYSIS_HEAD_MIN = 512 * 1024L
  private const val ANALYSIS_HEAD_MAX = 2 * 1024 * 1024L
  private const val WARMUP_DELAY_MS = 8_000L
  private const val WARMUP_QUEUE_DISTANCE = 2
  private const val PREFETCH_CHUNK = 64 * 1024
}

/** The first bytes of a track warmed ahead of playback, enough for its start to play at once. */
const val BASELINE_BYTES = 256 * 1024L

/**
 * Warms what follows [next] in [videoIds]: the next track's bytes when [cacheBytes] (after the grace
 * period) and the streams of the tracks after it; [warmed] is a stream already found for [next].
 */
@UnstableApi
suspend fun prefetchNextTrack(videoIds: List<String>, next: String, warmed: SourceStream?, cacheBytes: Boolean) = coroutineScope {
  if (cacheBytes) launch { AudioCache.warmNext(next) }
  AudioCache.warmQueue(videoIds, next, warmed, cacheBytes)
}
