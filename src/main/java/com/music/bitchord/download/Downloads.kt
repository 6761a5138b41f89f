package com.music.bitchord.download

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.music.bitchord.R
import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.Http
import com.music.bitchord.data.innertube.DownloadStream
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.DownloadQuality
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.StreamFormat
import java.io.OutputStream
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable

/**
 * The badge Downloads shows for a stream, or null when there is nothing to
 * call out.
 */
internal fun StreamFormat.downloadBadge(): String? = when {
    // Atmos is checked first, so a stream that is both Atmos and FLAC shows DOLBY.
    isDolbyAtmos -> "DOLBY"
    // Both spellings of the FLAC codec name are accepted.
    codec.equals("flac", ignoreCase = true) || codec.equals("x-flac", ignoreCase = true) -> "FLAC"
    else -> null
}

/**
 * The downloaded songs and collections (kept in preferences, keyed by video id), the downloads in
 * progress, and the queue that runs them.
 */
object Downloads {
    /** Containers a lossless download may already be saved in. */
    val LOSSLESS_EXTENSIONS = listOf("flac", "wav")

    // How long another source may take to offer a stream before YouTube is used.
    private const val SOURCE_LOOKUP_MS = 20_000L
    private const val COLLECTION_PREFIX = "download:"

    /** What is kept about one downloaded song; [uri] is its file. */
    @Serializable
    data class Saved(
        val videoId: String, val title: String, val artist: String, val thumbnailUrl: String?,
        val durationText: String?, val albumName: String?, val uri: String, val downloadFormat: String?,
    )

    /** A download ready to run: [route] is null when the lossless file [existing] is already saved. */
    data class Prepared(val videoId: String, val track: Song, val route: Route?, val existing: Uri?)

    /** An offline manifest (DASH when [dash], else HLS) fetched with [headers]. */
    class Offline(val url: String, val headers: Map<String, String>, val dash: Boolean)

    /**
     * How a song is fetched: saved as [extension] / [mimeType]; [taggable] when the fetched bytes
     * are the song as the source tagged it for keeping (not YouTube's WebM); [offline] set for
     * manifest streams; [downloadFormat] is the badge the download shows.
     */
    class Route(
        val extension: String,
        val mimeType: String,
        val describe: String,
        val taggable: Boolean,
        val downloadFormat: String?,
        val offline: Offline?,
        private val fetch: suspend (OutputStream, (Long, Long?) -> Unit) -> Unit,
    ) {
        /** Writes the song into [out]; progress is reported only while the total is known. */
        suspend fun write(out: OutputStream, onProgress: (Long, Long) -> Unit) =
            fetch(out) { done, total -> if (total != null) onProgress(done, total) }
    }

    internal val _saved = MutableStateFlow<Map<String, String>>(emptyMap())
    internal val _savedMetadata = MutableStateFlow<Map<String, Saved>>(emptyMap())
    internal val _active = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    private val _collections = MutableStateFlow<List<SavedCollection>>(emptyList())

    /** Video id to file URI of every downloaded song. */
    val saved: StateFlow<Map<String, String>> = _saved
    /** Downloads queued, running or failed, by video id. */
    val active: StateFlow<Map<String, DownloadState>> = _active
    /** Collections downloaded as a whole, in title order. */
    val collections: StateFlow<List<SavedCollection>> = _collections

    private lateinit var app: Context
    private var prefs: SharedPreferences? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()
    private val slots = Semaphore(2)

    /** Loads the records; called once from the application. */
    fun init(context: Context) {
        app = context.applicationContext
        val stored = app.getSharedPreferences("downloads", Context.MODE_PRIVATE).also { prefs = it }
        val songs = stored.getString("songs", null)?.let { Http.json.decodeFromString<Map<String, Saved>>(it) }.orEmpty()
        _savedMetadata.value = songs
        _saved.value = songs.mapValues { it.value.uri }
        _collections.value = stored.getString("collections", null)?.let { Http.json.decodeFromString<List<SavedCollection>>(it) }.orEmpty()
    }

    private fun persist() {
        prefs?.edit()
            ?.putString("songs", Http.json.encodeToString(_savedMetadata.value))
            ?.putString("collections", Http.json.encodeToString(_collections.value))
            ?.apply()
    }

    fun toUri(saved: String): Uri = Uri.parse(saved)

    /** Records [track] saved at [uri], under the asked [song]'s id and the track's own. */
    fun remember(song: Song, track: Song, uri: Uri, downloadFormat: String? = null) {
        val record = Saved(track.videoId, track.title, track.artist, track.thumbnailUrl, track.durationText, track.albumName, uri.toString(), downloadFormat)
        val ids = setOf(song.videoId, track.videoId)
        _saved.update { it + ids.associateWith { uri.toString() } }
        _savedMetadata.update { it + ids.associateWith { record } }
        persist()
    }

    fun forget(videoId: String) {
        _saved.update { it - videoId }
        _savedMetadata.update { it - videoId }
        persist()
    }

    /** Drops [id] from the downloads in progress. */
    fun clear(id: String) = _active.update { it - id }

    fun fail(id: String, message: String) {
        _active.update { it + (id to DownloadState.Failed(message)) }
        DownloadSession.failed(id, message)
    }

    /** Clears a failure shown for [videoId] (a running download is left alone). */
    fun dismissFailure(videoId: String) {
        if (_active.value[videoId] !is DownloadState.Failed) return
        clear(videoId)
        DownloadSession.remove(videoId)
    }

    /** A message for the user about a failed download. */
    fun friendly(t: Throwable): String = when (t) {
        is UnknownHostException, is ConnectException -> app.getString(R.string.no_internet_connection)
        else -> t.message?.takeIf { it.isNotBlank() } ?: app.getString(R.string.unknown_error)
    }

    /**
     * Queues [song] (no-op while it is already queued or running); at most two run at once. With
     * [from], the collection is recorded as downloaded.
     */
    fun enqueue(context: Context, song: Song, from: SavedCollection? = null) {
        val id = song.videoId
        if (jobs[id]?.isActive == true) return
        from?.let { collection ->
            _collections.update { list -> (list.filterNot { it.id == collection.id } + collection).sortedWith(SavedCollectionTitleComparator()) }
            persist()
        }
        _active.update { it + (id to DownloadState.Queued) }
        DownloadSession.queued(song, from)
        val job = scope.launch(start = CoroutineStart.LAZY) { slots.withPermit { runDownload(song, context.applicationContext) } }
        jobs[id] = job
        job.invokeOnCompletion { jobs.remove(id, job) }
        job.start()
    }

    /** Stops [videoId]'s download, queued or running, and takes it off the list. */
    fun cancel(videoId: String) {
        jobs.remove(videoId)?.cancel()
        clear(videoId)
        DownloadSession.remove(videoId)
    }

    fun cancelAll() = jobs.keys.toList().forEach(::cancel)

    suspend fun prepare(context: Context, song: Song): Prepared = prepareDownload(song, context)

    /** Runs a prepared download; a file left half written or untagged by a failure is discarded. */
    suspend fun transfer(context: Context, song: Song, prepared: Prepared) {
        val route = prepared.route
        if (route == null) {
            remember(song, prepared.track, checkNotNull(prepared.existing))
            DownloadSession.done(prepared.videoId)
            clear(prepared.videoId)
            return
        }
        val pendingRef = Ref.ObjectRef<DownloadStore.Pending?>()
        try {
            coroutineScope {
                runTransfer(route, Ref.ObjectRef(), Ref.ObjectRef(), prepared.track, context, song, prepared.videoId, pendingRef)
            }
        } finally {
            pendingRef.element?.discard()
        }
    }

    /**
     * Another source's stream when the quality asks for one and a source answers in time (a manifest
     * becomes an offline package), else YouTube's Opus under the quality's bitrate cap.
     */
    suspend fun routeFor(track: Song, quality: DownloadQuality): Route {
        val timedOut = Ref.BooleanRef().apply { element = true }
        val source = withTimeoutOrNull(SOURCE_LOOKUP_MS) { fetchSourceStream(track, quality, timedOut) }
        if (timedOut.element) DebugLog.w("BitChord", "no source answered for ${track.videoId} in time; using YouTube")
        if (source != null) return sourceRoute(source)
        val stream = coroutineScope { DownloadStream(track.videoId, quality.maxKbps).invoke(this) }
        return Route("webm", "audio/webm", "YouTube Opus ${stream.kbps} kbps", false, null, null) { out, progress ->
            fetchTrackTo(track, stream, quality, out, progress)
        }
    }

    internal fun sourceRoute(source: SourceStream): Route {
        val path = Uri.parse(source.url).lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()
        val codec = source.format.codec.lowercase()
        val extension = when {
            path == "mpd" || path == "m3u8" -> "mp4"
            codec == "flac" || codec == "x-flac" -> "flac"
            codec == "mp3" || codec == "mpeg" -> "mp3"
            codec in setOf("aac", "alac", "mp4a", "ec-3", "eac3", "ac-3") -> "m4a"
            path in MIME_TYPES -> path
            else -> "m4a"
        }
        val offline = if (path == "mpd" || path == "m3u8") Offline(source.url, source.headers, path == "mpd") else null
        return Route(extension, MIME_TYPES.getValue(extension), source.format.summary, true, source.format.downloadBadge(), offline) { out, progress ->
            fetchDirectTo(source, out, progress)
        }
    }

    private val MIME_TYPES = mapOf(
        "flac" to "audio/flac", "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "mp4" to "audio/mp4",
        "ogg" to "audio/ogg", "opus" to "audio/ogg", "wav" to "audio/wav", "webm" to "audio/webm",
    )

    suspend fun delete(context: Context, videoId: String): Boolean = deleteSaved(videoId, context)

    suspend fun getDownloadedSongs(context: Context): List<Song> = downloadedSongs(context)

    /** The record id a library browse id opens, or null when it is not a downloaded collection. */
    fun recordIdOf(browseId: String): String? =
        browseId.removePrefix(COLLECTION_PREFIX).takeIf { id -> browseId.startsWith(COLLECTION_PREFIX) && _collections.value.any { it.id == id } }

    /** The downloaded collections with the songs of each still on the device, in title order. */
    suspend fun downloadedCollections(context: Context): List<DownloadedCollection> {
        val songs = getDownloadedSongs(context).associateBy { it.videoId }
        return _collections.value
            .map { c -> DownloadedCollection(COLLECTION_PREFIX + c.id, c.title, c.thumbnailUrl, c.videoIds.mapNotNull { songs[it] }) }
            .sortedWith(DownloadedCollectionTitleComparator())
    }

    /** Deletes the downloads of collection [id] and its record; returns how many files were removed. */
    suspend fun deleteCollection(context: Context, id: String): Int {
        val collection = _collections.value.firstOrNull { it.id == id } ?: return 0
        val removed = collection.videoIds.count { delete(context, it) }
        _collections.update { list -> list.filterNot { it.id == id } }
        persist()
        return removed
    }
}
