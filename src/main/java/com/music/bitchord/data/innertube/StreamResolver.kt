package com.music.bitchord.data.innertube

import com.music.bitchord.data.Http
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.settings.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.stream.AudioStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

/**
 * Finds a playable audio stream for a YouTube video: the InnerTube player's formats first, ranked
 * under the playback quality's bitrate cap, and a NewPipe extraction when the player hands out
 * nothing usable. Resolved streams are kept until their URLs expire; concurrent resolves of one
 * video share a single walk.
 */
object StreamResolver {
    private const val TAG = "BitChord"

    /** How long a stream without an `expire` parameter is kept, and the margin kept before one. */
    private const val DEFAULT_LIFETIME_MS = 30 * 60_000L
    private const val EXPIRY_MARGIN_MS = 60_000L

    /** One-time setup: NewPipe sends its requests through the app's HTTP client. */
    val init: Unit by lazy { NewPipe.init(OkHttpDownloader) }

    /** A stream to play or download: its URL, bitrate in kbps and mime type (without codecs). */
    data class Stream(val url: String, val kbps: Int, val mime: String)

    /** One audio format of a player response; [url] is null when the format's URL is ciphered. */
    data class Audio(val itag: Int, val url: String?, val kbps: Int, val mime: String)

    private class Cached(val stream: Stream, val expiresAtMs: Long)

    private val cache = ConcurrentHashMap<String, Cached>()
    /**
     * A plain map: every read and write of it holds its own lock.
     */
    private val walks = HashMap<String, Deferred<Stream>>()
    /**
     * SupervisorJob keeps one failed walk from cancelling the scope and the other walks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Extractions run one at a time. */
    private val extractionGate = Mutex()

    /** The stream URL to play [videoId] from. */
    suspend fun resolve(videoId: String): String = resolveStream(videoId).url

    /** The stream [videoId] plays from: a cached one while it is fresh, else one resolved now. */
    suspend fun resolveStream(videoId: String): Stream {
        cached(videoId)?.let { return it }
        // Callers resolving the same id meanwhile await the same walk; it outlives a cancelled caller.
        val walk = synchronized(walks) {
            walks[videoId] ?: scope.async(block = CoalescedResolveWalk(videoId)).also { started ->
                walks[videoId] = started
                // Removes the entry only while it still maps to this walk, so a newer walk for the
                // same id stays in place. A failed walk is removed too, so the next call starts
                // afresh.
                started.invokeOnCompletion { synchronized(walks) { if (walks[videoId] === started) walks.remove(videoId) } }
            }
        }
        // await rethrows the walk's failure to every waiter. Each waiter stores the result again,
        // which costs only a repeated put.
        return walk.await().also { remember(videoId, it) }
    }

    /** Resolves [videoId] without the cache: the player's ranked formats, else NewPipe extraction. */
    suspend fun resolveUncached(videoId: String): Stream {
        // Touching the lazy runs NewPipe.init once, before any extraction.
        init
        return playerStream(videoId, RankForResolve(this), LinkedHashMap())
            ?: newPipeStream(videoId, PickForQualityRef(this))
    }

    /** A progressive stream of [videoId] straight from the player (no extraction); null when it has none. */
    suspend fun progressiveStream(videoId: String): Stream? =
        cached(videoId) ?: playerStream(videoId, RankForProgressive(this), LinkedHashMap())?.also { remember(videoId, it) }

    /** The byte length of the stream [videoId] plays from; null when the server does not say. */
    suspend fun contentLength(videoId: String): Long? = rangeProbe(resolve(videoId)).takeIf { it >= 0 }

    /**
     * Asks the InnerTube player for [videoId] and returns the first of the formats [rank] orders
     * whose URL answers. Formats passed over are noted in [refused] (itag to reason) and logged;
     * null when the player fails, refuses the video or no format answers.
     */
    suspend fun playerStream(videoId: String, rank: (JsonObject) -> List<Audio>, refused: LinkedHashMap<Int, String>): Stream? {
        val player = try {
            Innertube.player(videoId)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            TrackLog.w(TAG, "player request failed for $videoId: ${e.message}", videoId)
            return null
        }
        val playability = player["playabilityStatus"]?.jsonObject
        val status = playability?.string("status")
        // A missing status counts as a refusal.
        if (status != "OK") {
            TrackLog.w(TAG, "player refused $videoId: $status ${playability?.string("reason").orEmpty()}", videoId)
            return null
        }
        for (audio in rank(player)) {
            val url = audio.url
            if (url == null) {
                refused[audio.itag] = "no plain URL"
                continue
            }
            try {
                // The probe's length is discarded. Only an IOException moves on to the next
                // format; any other failure propagates.
                rangeProbe(url)
                return Stream(url, audio.kbps, audio.mime)
            } catch (e: IOException) {
                refused[audio.itag] = e.message ?: "unreachable"
            }
        }
        // refused may already hold entries the caller put there before this call.
        if (refused.isNotEmpty()) TrackLog.d(TAG, "player formats passed over for $videoId: $refused", videoId)
        return null
    }

    /** The player's Opus formats of at most [maxKbps], best first. */
    fun pickOpus(player: JsonObject, maxKbps: Int): List<Audio> =
        audiosOf(player)
            .filter { it.mime == "audio/webm" && it.kbps <= maxKbps }
            .sortedWith(UrlPresentFirst<Audio>().then(KbpsDescending()))

    /**
     * The player's audio formats in playback order: those under the playback quality's cap from the
     * highest bitrate down, then those above it from the lowest up; formats with a URL first.
     */
    fun rankForPlayback(player: JsonObject): List<Audio> {
        // Example: with a cap of 160 and formats of 48, 128, 160 and 256, the order is 160, 128,
        // 48, 256.
        val (fits, over) = audiosOf(player).partition { it.kbps <= AppSettings.playbackQuality.value.maxKbps }
        // The final sort is stable, so it only moves URL-less formats to the back and keeps the
        // bitrate order within each group.
        return (fits.sortedWith(KbpsDescending()) + over.sortedWith(KbpsAscending())).sortedWith(UrlPresentFirst())
    }

    /** Extracts [videoId] with NewPipe and takes the stream [select] picks from (bitrate, stream) pairs. */
    suspend fun newPipeStream(videoId: String, select: (List<Pair<Int, AudioStream>>) -> AudioStream?): Stream {
        init
        // The gate is taken before switching threads, so a waiting caller suspends rather than
        // holding an IO thread.
        return extractionGate.withLock { withContext(Dispatchers.IO, ExtractStream(videoId, select)) }
    }

    /** The highest-bitrate candidate of at most [maxKbps], or null when every one is above it. */
    fun underCeiling(candidates: List<Pair<Int, AudioStream>>, maxKbps: Int): AudioStream? =
        candidates.filter { it.first <= maxKbps }.maxByOrNull { it.first }?.second

    fun isWebmOpus(stream: AudioStream): Boolean = stream.format == MediaFormat.WEBMA_OPUS

    fun getMime(stream: AudioStream): String = stream.format?.mimeType ?: "audio/mp4"

    /** The candidate for the playback quality: the best under its cap, else the smallest above it. */
    fun pickForQuality(candidates: List<Pair<Int, AudioStream>>): AudioStream? =
        underCeiling(candidates, AppSettings.playbackQuality.value.maxKbps) ?: candidates.minByOrNull { it.first }?.second

    /**
     * Expired entries stay in the map until they are overwritten.
     */
    private fun cached(videoId: String): Stream? =
        cache[videoId]?.takeIf { it.expiresAtMs > System.currentTimeMillis() }?.stream

    /** Keeps [stream] until shortly before the `expire` time (epoch seconds) its URL carries. */
    private fun remember(videoId: String, stream: Stream) {
        // Without a parseable `expire`, the default lifetime counts from now.
        val expire = stream.url.toHttpUrlOrNull()?.queryParameter("expire")?.toLongOrNull()
        // Example: expire=1700000000 keeps the stream until 1699999940000 ms. If the URL expires
        // within a minute, this time is already past and the next lookup misses.
        val until = expire?.let { it * 1000 - EXPIRY_MARGIN_MS } ?: (System.currentTimeMillis() + DEFAULT_LIFETIME_MS)
        cache[videoId] = Cached(stream, until)
    }

    /** The audio formats of a player response's streamingData.adaptiveFormats. */
    private fun audiosOf(player: JsonObject): List<Audio> =
        player["streamingData"]?.jsonObject?.get("adaptiveFormats")?.jsonArray.orEmpty()
            .map { it.jsonObject }
            .filter { it.string("mimeType")?.startsWith("audio/") == true }
            .map { format ->
                val bits = format["averageBitrate"]?.jsonPrimitive?.intOrNull ?: format["bitrate"]?.jsonPrimitive?.intOrNull ?: 0
                // Bits are divided down to whole kbps: 129500 gives 129. A format with neither
                // bitrate gets 0 kbps and so always fits under the cap. A missing itag becomes 0,
                // so such formats share one key in refused.
                Audio(
                    itag = format["itag"]?.jsonPrimitive?.intOrNull ?: 0,
                    url = format.string("url"),
                    kbps = bits / 1000,
                    mime = format.string("mimeType").orEmpty().substringBefore(';').trim(),
                )
            }

    /**
     * Asks [url] for its first byte; returns the total length from Content-Range (-1 when not
     * named) and throws an IOException naming the status when the server refuses.
     */
    private suspend fun rangeProbe(url: String): Long = withContext(Dispatchers.IO) {
        // A single byte is enough to learn whether the URL answers and how long it is.
        val request = Request.Builder().url(url).header("Range", "bytes=0-0").build()
        Http.okHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // For "bytes 0-0/5242880" this yields 5242880. A "*" total falls back to
            // Content-Length, which is trusted only on a 200: on a 206 it would count the single
            // byte.
            response.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                ?: response.header("Content-Length")?.toLongOrNull()?.takeIf { response.code == 200 }
                ?: -1L
        }
    }

    /**
     * Null for a JSON null. An object or array under the key throws.
     */
    private fun JsonObject.string(key: String) = get(key)?.jsonPrimitive?.contentOrNull

    /** NewPipe's requests, sent through the app's OkHttp client. */
    private object OkHttpDownloader : Downloader() {
        override fun post(url: String, headers: Map<String, String>, body: String): Response {
            val request = Request.Builder().url(url)
                .apply { headers.forEach { (name, value) -> header(name, value) } }
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // Any status is handed to NewPipe with the body, which is read before the response is
            // closed.
            return Http.okHttp.newCall(request).execute().use { Response(it.code, it.body?.string().orEmpty()) }
        }
    }
}
