package com.music.bitchord.playback

import android.app.PendingIntent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.music.bitchord.R
import com.music.bitchord.data.LikeState
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.NerdStats
import com.music.bitchord.data.discord.DiscordRPC
import com.music.bitchord.data.lyrics.LyricLine
import com.music.bitchord.data.model.HomeFeed
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.scrobbling.ScrobbleManager
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.OutputPcmMode
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.TrackMatcher
import com.music.bitchord.data.stats.ListeningStats
import com.music.bitchord.download.Downloads
import com.music.bitchord.download.savedUri
import com.music.bitchord.playback.smart.CrossfadeMode
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.guava.asListenableFuture
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The playback service: one ExoPlayer plays the queue while a spare waits for crossfades and
 * reconfiguration, both reading through [AudioCache] from streams resolved when their bytes are first
 * read. It hosts the media session and library (the app, the notification, Android Auto), and keeps
 * lyrics, Discord presence, scrobbling and listening stats in step with what plays.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {

    /** Where a better copy of the playing [mediaId] takes over: the position then and the track's duration (ms). */
    data class SwapPoint(val mediaId: String, val position: Long, val duration: Long)

    /** The stream a track plays from: its URL, the headers it must be fetched with, and whether it replaces YouTube's copy. */
    data class Resolved(val url: String, val headers: Map<String, String>, val substitute: Boolean)

    /** The scrobbling settings, taken together. */
    data class ScrobblingSnapshot(
        val lastfmEnabled: Boolean,
        val scrobbleEnabled: Boolean,
        val nowPlaying: Boolean,
        val primaryArtistOnly: Boolean,
        val endpoint: String,
        val apiKey: String,
        val secret: String,
        val sessionKey: String,
        val minDuration: Int,
        val delayPercent: Float,
        val delaySeconds: Int,
    )

    /**
     * SupervisorJob keeps one failed task from cancelling the others. The handler logs the failure
     * instead of letting it end the service.
     */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main +
            CoroutineExceptionHandler { _, e -> TrackLog.w(TAG, "playback task failed: ${e.message}") },
    )

    var player: ExoPlayer? = null
    var spare: ExoPlayer? = null
    internal var crossfade: Crossfade? = null
    var mediaSession: MediaLibrarySession? = null

    /** Songs the library has listed, by video id, so a browser's later request can name them by id. */
    val songCache = ConcurrentHashMap<String, Song>()
    val searchResults = ConcurrentHashMap<String, List<Song>>()
    /** Songs autoplay suggested in this session, kept out of later suggestions when the setting asks. */
    val sessionSongHistory = mutableListOf<Song>()

    var discordRpc: DiscordRPC? = null
    var discordPresenceUp = false
    var discordUpdateJob: Job? = null
    var scrobbleManager: ScrobbleManager? = null
    var serviceLyrics: List<LyricLine>? = null
    /** The item being retried after a playback error, until it plays again. */
    var retryingMediaId: String? = null

    private lateinit var upstreamFactory: ResolvingDataSource.Factory
    /** Headers that stream URLs handed to the player directly (upgrades, auditions) must be fetched with. */
    private val streamHeaders = ConcurrentHashMap<String, Map<String, String>>()
    /** Better copies already proved by an audition, swapped in again when their track plays again. */
    private val shelvedUpgrades = ConcurrentHashMap<String, SourceStream>()
    /** The stream each track was last resolved to, to replay a manifest the player took for a file. */
    private val resolvedStreams = ConcurrentHashMap<String, Resolved>()
    /**
     * Failed attempts per media id. An item that starts playing or is skipped has its count
     * removed.
     */
    private val failures = HashMap<String, Int>()
    /**
     * The id that last reached playing. A failing item with another id is reported as never
     * started.
     */
    private var startedMediaId: String? = null
    /**
     * True between BEGIN_RADIO and COMMIT_RADIO. While set, continueAutoplay does nothing.
     */
    private var radioQueueOpen = false
    /** The latest queue edit from a controller whose items are still being resolved. */
    private var pendingQueueEdit: Job? = null
    /**
     * Set when a reconfiguration arrives during a fade. adoptPlayer runs it once the fade has
     * ended.
     */
    private var reconfigurePending = false
    private var lyricSubtitle: String? = null
    /**
     * Null until the first callback. verdictOf only reports offline on a definite false, so
     * unknown never counts as offline.
     */
    private val networkUp = MutableStateFlow<Boolean?>(null)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var lyricsJob: Job? = null
    private var lyricTicker: Job? = null
    private var prefetchJob: Job? = null
    private var upgradeJob: Job? = null
    private var autoplayJob: Job? = null

    // The listen being timed for listening stats and ListenBrainz.
    private var listenSong: Song? = null
    private var listenStartMs = 0L
    private var listenPlayedMs = 0L
    /**
     * When playing last resumed, in elapsed realtime. It is null while paused, so listenPlayedMs
     * sums only the time spent playing.
     */
    private var listenPlayingSince: Long? = null
    private var listenDurationMs: Long? = null

    private class Cached<T>(val value: T, val atMs: Long)
    private var recents: Cached<List<Song>>? = null
    private var quickPicks: Cached<List<Song>>? = null
    private var homeFeed: Cached<HomeFeed>? = null
    private var liked: Cached<List<Song>>? = null

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // A skip or seek during a fade ends the fade where it stands.
            if (crossfade?.isTransitioning() == true) crossfade?.cancel()
            // Runs for every transition, including repeats of the same item, and closes the listen
            // of the track that was playing.
            onTrackChanged(mediaItem)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val p = player ?: return
            if (isPlaying) {
                // Reaching playing clears the retry mark and the failure count of this item.
                startedMediaId = p.currentMediaItem?.mediaId
                if (retryingMediaId == startedMediaId) retryingMediaId = null
                startedMediaId?.let { failures.remove(it) }
                // Elapsed realtime, so changes to the wall clock do not distort the played time.
                listenPlayingSince = SystemClock.elapsedRealtime()
                pushDiscordPresence(p)
                lyricTicker?.cancel()
                // Lines are checked every 500 ms (LYRIC_TICK_MS) while playing, and the ticker is
                // cancelled on pause.
                lyricTicker = scope.launch {
                    while (true) {
                        updateLyricSubtitle()
                        delay(LYRIC_TICK_MS)
                    }
                }
            } else {
                pauseListenClock()
                lyricTicker?.cancel()
                if (crossfade?.isTransitioning() == true) crossfade?.cancel()
                clearDiscordPresence()
            }
            scrobbleManager?.onPlayerStateChanged(isPlaying, p.currentMediaItem?.toSong(), p.duration.takeIf { it > 0 })
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // The duration is known only once ready. It stays null when the player reports none.
            if (playbackState == Player.STATE_READY) listenDurationMs = player?.duration?.takeIf { it > 0 }
        }

        override fun onPlayerError(error: PlaybackException) = recover(error)
    }

    override fun onCreate() {
        super.onCreate()
        AudioCache.open(this)
        // Every player and the cache read through this factory, so app URIs become streams only
        // when their bytes are first read.
        upstreamFactory = ResolvingDataSource.Factory(
            // Device files and downloads are read as they are; the rest goes over HTTP.
            DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)),
            ::resolveDataSpec,
        )
        AudioCache.upstream = upstreamFactory
        // buildPlayer reads upstreamFactory, so the factory must be assigned before this. A
        // lateinit read before assignment throws.
        val active = buildPlayer(handleAudioFocus = true)
        active.addListener(listener)
        player = active
        // Only the active player holds audio focus and pauses when headphones are unplugged. The
        // spare does neither until adoptPlayer hands these over.
        spare = buildPlayer(handleAudioFocus = false)
        crossfade = Crossfade(this, adoptPlayerCallback())
        mediaSession = MediaLibrarySession.Builder(this, active, MediaLibraryCallback())
            .setSessionActivity(
                PendingIntent.getActivity(
                    this, 0, PlayerDeepLink.intent(this),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setCustomLayout(notificationButtons())
            .build()
        // A fixed notification id means the lyric line replaces the same notification instead of
        // posting new ones.
        setMediaNotificationProvider(
            object : DefaultMediaNotificationProvider(
                this,
                { DEFAULT_NOTIFICATION_ID },
                DEFAULT_CHANNEL_ID,
                R.string.playback_channel_name,
            ) {
                // The line being sung stands in for the artist while lyrics are known.
                override fun getNotificationContentText(metadata: MediaMetadata): CharSequence? =
                    lyricSubtitle ?: super.getNotificationContentText(metadata)
            }.also { it.setSmallIcon(R.drawable.ic_notification_logo) },
        )
        watchNetwork()
        startCollectors()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    override fun onDestroy() {
        // Closes the listen still running so it is recorded before the players go away.
        finishListen()
        networkCallback?.let { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        crossfade?.stop()
        scrobbleManager?.destroy()
        discordRpc?.let { rpc ->
            val wasUp = discordPresenceUp
            // A scope of its own, not the service scope cancelled below. NonCancellable lets the
            // close finish after the service is gone. wasUp is read first because discordRpc is
            // cleared next.
            CoroutineScope(Dispatchers.IO + NonCancellable).launch { closeDiscordRpc(wasUp, rpc) }
        }
        discordRpc = null
        mediaSession?.release()
        mediaSession = null
        player?.release()
        spare?.release()
        player = null
        spare = null
        // Cancelled last, so no task started from here outlives the released players.
        scope.cancel()
        super.onDestroy()
    }

    private fun startCollectors() {
        scope.launch { AppSettings.playbackSpeed.collect(PlaybackSpeedCollector(this@PlaybackService)) }
        scope.launch { AppSettings.skipSilence.collect(SkipSilenceCollector(this@PlaybackService)) }
        scope.launch { AppSettings.spatialAudio.collect(SpatialAudioCollector(this@PlaybackService)) }
        // The players were built with the current mode; only a change needs new ones.
        scope.launch { AppSettings.outputPcmMode.drop(1).collect(OutputModeCollector(this@PlaybackService)) }
        scope.launch {
            // drop(1) skips the value current at start: the first track loads its lyrics in
            // onTrackChanged anyway.
            combine(
                AppSettings.syncedLyrics, AppSettings.lyricsSources, AppSettings.lyricsSourceOrder,
                AppSettings.prioritizeSyllableSync, ::combineLyricsSettings,
            ).distinctUntilChanged().drop(1).collect(LyricsSettingsCollector(this@PlaybackService))
        }
        scope.launch {
            // Null while disabled or blank, so switching off and back on counts as a change and
            // the same token is applied again.
            combine(AppSettings.discordToken, AppSettings.discordRpcEnabled, ::discordTokenIfEnabled)
                .distinctUntilChanged()
                .collect { applyDiscordToken(it) }
        }
        scope.launch {
            // drop(1): the presence already reflects these settings when it is first pushed.
            DiscordStateFlow(
                arrayOf(
                    AppSettings.discordUseDetails, AppSettings.discordStatus,
                    AppSettings.discordButton1Text, AppSettings.discordButton1Visible,
                    AppSettings.discordButton2Text, AppSettings.discordButton2Visible,
                    AppSettings.discordActivityType, AppSettings.discordActivityName,
                ),
            ).drop(1).collect(DiscordPresenceCollector(this@PlaybackService))
        }
        // The connection coming back wakes a Discord client whose gateway dropped meanwhile.
        scope.launch { networkUp.collect(DiscordWakeUpCollector(this@PlaybackService)) }
        scope.launch {
            ScrobblingSnapshotFlow(
                arrayOf(
                    AppSettings.lastfmEnabled, AppSettings.scrobbleEnabled, AppSettings.lastfmNowPlaying,
                    AppSettings.lastfmPrimaryArtistOnly, AppSettings.lastfmEndpoint, AppSettings.lastfmApiKey,
                    AppSettings.lastfmSecret, AppSettings.lastfmSessionKey, AppSettings.scrobbleMinDuration,
                    AppSettings.scrobbleDelayPercent, AppSettings.scrobbleDelaySeconds,
                ),
            ).collect { applyScrobblingSnapshot(it) }
        }
        scope.launch { AppSettings.autoplay.collect { refreshNotificationLayout(it) } }
        scope.launch { LikeState.overrides.collect { refreshNotificationLayoutForLikes(it) } }
        crossfade?.start(scope)
    }

    private fun watchNetwork() {
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networkUp.value = true
            }

            override fun onLost(network: Network) {
                // Losing one network leaves the state up while another network is still active.
                networkUp.value = connectivity.activeNetwork != null
            }
        }
        // Follows the default network only, so networks the system does not route through are
        // ignored.
        connectivity.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    // Players

    private fun audioAttributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .setSpatializationBehavior(
            if (AppSettings.spatialAudio.value) C.SPATIALIZATION_BEHAVIOR_AUTO else C.SPATIALIZATION_BEHAVIOR_NEVER,
        )
        .build()

    /** A player reading through the audio cache, in the output mode and with the speed the settings ask for. */
    private fun buildPlayer(handleAudioFocus: Boolean): ExoPlayer {
        // Float output is read when the player is built. A change of mode needs new players, hence
        // requestOutputReconfiguration.
        val renderers = DefaultRenderersFactory(this)
            .setEnableAudioFloatOutput(AppSettings.outputPcmMode.value == OutputPcmMode.PCM_FLOAT)
        // WAKE_MODE_NETWORK holds wake and Wi-Fi locks while playing, so streaming goes on with
        // the screen off.
        return ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(AudioCache.playbackFactory(upstreamFactory)))
            .setAudioAttributes(audioAttributes(), handleAudioFocus)
            .setHandleAudioBecomingNoisy(handleAudioFocus)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            .apply {
                // Speed and skip-silence are copied in at build time. The collectors keep them
                // current afterwards.
                setPlaybackSpeed(AppSettings.playbackSpeed.value)
                skipSilenceEnabled = AppSettings.skipSilence.value
            }
    }

    /** Applies the spatial audio setting to both players; only the playing one holds audio focus. */
    fun applySpatialAudioEnabled() {
        // Rebuilt attributes carry the new spatialization behavior. The spare keeps ignoring audio
        // focus.
        player?.setAudioAttributes(audioAttributes(), true)
        spare?.setAudioAttributes(audioAttributes(), false)
    }

    /**
     * Makes [incoming] the session's player after a crossfade and keeps [outgoing] as the spare: the
     * listener, audio focus and session move over, and the outgoing player is emptied.
     */
    fun adoptPlayer(incoming: ExoPlayer, outgoing: ExoPlayer) {
        // The outgoing player's listener goes first, so stopping and clearing it below does not
        // reach onTrackChanged or onIsPlayingChanged.
        outgoing.removeListener(listener)
        outgoing.setAudioAttributes(audioAttributes(), false)
        incoming.setAudioAttributes(audioAttributes(), true)
        incoming.setHandleAudioBecomingNoisy(true)
        outgoing.setHandleAudioBecomingNoisy(false)
        incoming.addListener(listener)
        // A fade may have left either player below full volume or at another speed, so both are
        // reset.
        incoming.volume = 1f
        incoming.setPlaybackSpeed(AppSettings.playbackSpeed.value)
        player = incoming
        spare = outgoing
        // The session follows the playing player, so controllers and the notification see the
        // incoming one.
        mediaSession?.player = incoming
        outgoing.stop()
        outgoing.clearMediaItems()
        outgoing.volume = 1f
        outgoing.setPlaybackSpeed(AppSettings.playbackSpeed.value)
        // The incoming player started its item before it had the listener, so the change is handled here.
        onTrackChanged(incoming.currentMediaItem)
        // The player was already playing when the listener was added, so onIsPlayingChanged never
        // fired. Calling it starts the lyric ticker, the listen clock and Discord.
        if (incoming.isPlaying) listener.onIsPlayingChanged(true)
        // A reconfiguration held back during the fade runs now, on the adopted players.
        if (reconfigurePending) requestOutputReconfiguration()
    }

    /**
     * Rebuilds both players so a new output mode takes effect, carrying the queue, position and play
     * state over; during a crossfade it waits for the fade to end.
     */
    fun requestOutputReconfiguration() {
        if (crossfade?.isTransitioning() == true) {
            // Rebuilding mid-fade would replace players the fade is still driving.
            reconfigurePending = true
            return
        }
        reconfigurePending = false
        val old = player ?: return
        val fresh = buildPlayer(handleAudioFocus = true)
        // The index is clamped at 0, and the position carries over, so playback resumes where it
        // was.
        fresh.setMediaItems(queueOf(old), old.currentMediaItemIndex.coerceAtLeast(0), old.currentPosition)
        fresh.repeatMode = old.repeatMode
        fresh.shuffleModeEnabled = old.shuffleModeEnabled
        fresh.playWhenReady = old.playWhenReady
        // An idle player stays idle, so a stopped queue is not loaded just because the output mode
        // changed.
        if (old.playbackState != Player.STATE_IDLE) fresh.prepare()
        // The listener moves before the old player is released, so its release reaches no callback
        // here.
        old.removeListener(listener)
        fresh.addListener(listener)
        player = fresh
        mediaSession?.player = fresh
        old.release()
        spare?.release()
        // The spare is rebuilt too, so a later crossfade plays in the new mode.
        spare = buildPlayer(handleAudioFocus = false)
        TrackLog.d(TAG, "output reconfigured for ${AppSettings.outputPcmMode.value}")
    }

    internal fun queueOf(p: Player): List<MediaItem> = (0 until p.mediaItemCount).map { p.getMediaItemAt(it) }

    // Track changes

    private fun onTrackChanged(item: MediaItem?) {
        // Must run before listenSong is replaced below, or the previous listen would be lost.
        finishListen()
        lyricsJob?.cancel()
        serviceLyrics = null
        lyricSubtitle = null
        val p = player ?: return
        val song = item?.toSong()
        // Passes null when the duration is not known yet (zero or less).
        scrobbleManager?.onPlayerStateChanged(p.isPlaying, song, p.duration.takeIf { it > 0 })
        mediaSession?.setCustomLayout(notificationButtons())
        if (p.isPlaying) pushDiscordPresence(p)
        if (song == null) return
        songCache[song.videoId] = song
        listenSong = song
        listenStartMs = System.currentTimeMillis()
        listenPlayedMs = 0L
        listenDurationMs = null
        // When paused, the clock stays stopped until onIsPlayingChanged(true) starts it.
        listenPlayingSince = if (p.isPlaying) SystemClock.elapsedRealtime() else null
        loadLyricsForCurrentTrack()
        lookForUpgrade(song, item)
        warmUpcoming(p)
        continueAutoplay(p, song)
    }

    /** Reloads the lyrics of the playing track, e.g. after the lyrics settings changed. */
    fun loadLyricsForCurrentTrack() {
        lyricsJob?.cancel()
        val p = player ?: return
        val song = p.currentMediaItem?.toSong() ?: return
        // An unknown duration reaches the lyrics lookup as 0.
        val duration = p.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        lyricsJob = scope.launch(Dispatchers.IO) { lyricsForCurrentTrack(song, duration) }
    }

    /** Shows the line being sung in the notification, refreshing it only when the line changes. */
    fun updateLyricSubtitle() {
        val p = player ?: return
        val position = p.currentPosition
        // Example: lines at 1,000 and 4,000 ms at position 3,000 give the first line, unless it is
        // a gap or has a known end before 3,000.
        val line = serviceLyrics?.lastOrNull { it.timeMs <= position }
            ?.takeUnless { it.isGap || (it.hasKnownEnd && it.endMs < position) }
            ?.text
        // Notification updates are requested only when the line changes, not on every tick.
        if (line == lyricSubtitle) return
        lyricSubtitle = line
        // A new layout makes the session redraw its notification, which reads the line.
        mediaSession?.setCustomLayout(notificationButtons())
    }

    private fun pauseListenClock() {
        // Adds the span just played. Example: playing since 10,000 and paused at 13,500 adds 3,500
        // ms.
        listenPlayingSince?.let { listenPlayedMs += SystemClock.elapsedRealtime() - it }
        listenPlayingSince = null
    }

    /** Records the listen that just ended in the listening stats and submits it to ListenBrainz. */
    private fun finishListen() {
        pauseListenClock()
        val song = listenSong ?: return
        listenSong = null
        val played = listenPlayedMs
        // A track that never played records nothing and submits nothing.
        if (played <= 0) return
        // Copied out now because onTrackChanged resets these fields right after this returns.
        val start = listenStartMs
        val duration = listenDurationMs
        val token = AppSettings.listenBrainzToken.value
        // A scope of its own, so cancelling the service scope does not cut a recording short.
        CoroutineScope(Dispatchers.IO).launch {
            ListeningStats.record(this@PlaybackService, song, start, played)
            if (token.isNotBlank()) runCatching { submitLastListen(token, song, start, duration) }
        }
    }

    /** Warms what plays next: a substitute or the stream's first bytes, the queue after it, and the automix head. */
    private fun warmUpcoming(p: ExoPlayer) {
        prefetchJob?.cancel()
        // Nothing plays next (end of queue without repeat), so there is nothing to warm.
        val nextIndex = p.nextMediaItemIndex.takeIf { it != C.INDEX_UNSET } ?: return
        val upcoming = (nextIndex until p.mediaItemCount).map { p.getMediaItemAt(it).toSong() }
        // upcoming is never empty, because nextIndex lies within the queue.
        val next = upcoming.first()
        // Device files and other sources' tracks need no warming.
        if (next.localUri != null || SourceRegistry.parseTrackKey(next.videoId) != null) return
        prefetchJob = scope.launch(Dispatchers.IO) {
            // add is false while a head for this id is already in flight, so each track is
            // requested once at a time.
            if (AppSettings.crossfade.value && AppSettings.crossfadeMode.value == CrossfadeMode.SMART &&
                AudioCache.analysisHeadsInFlight.add(next.videoId)
            ) {
                launch { requestAnalysisHead(next.videoId) }
            }
            prefetchSubstitute(
                substitutable = SourceRegistry.activeForPlayback().isNotEmpty(),
                target = TrackMatcher.targetOf(next),
                // A music video keeps YouTube's audio: another source's copy would be the studio track.
                pinnedToYouTube = next.isVideo,
                next = next.videoId,
                videoIds = upcoming.map { it.videoId },
            )
        }
    }

    /** When the last item of the queue starts, autoplay appends suggestions after it. */
    private fun continueAutoplay(p: ExoPlayer, song: Song) {
        // Suggestions are appended only when the last item starts, never while a radio is being
        // built.
        if (!AppSettings.autoplay.value || radioQueueOpen || p.hasNextMediaItem()) return
        // A batch still loading is not started twice.
        if (autoplayJob?.isActive == true) return
        autoplayJob = scope.launch { autoplayForCurrentTrack(p, song, AUTOPLAY_BATCH) }
    }

    // Discord

    /** Publishes what [p] plays to Discord, replacing a push still on its way. */
    fun pushDiscordPresence(p: ExoPlayer) {
        val rpc = discordRpc ?: return
        val song = p.currentMediaItem?.toSong() ?: return
        val position = p.currentPosition
        val duration = p.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        val speed = p.playbackParameters.speed
        // The push is taken from the player now and any earlier push is cancelled, so Discord ends
        // on the latest state.
        discordUpdateJob?.cancel()
        discordUpdateJob = scope.launch(Dispatchers.IO) {
            com.music.bitchord.playback.pushDiscordPresence(rpc, song, position, duration, speed)
            // Set only after the push completes. clearDiscordPresence skips the clear while it is
            // false.
            discordPresenceUp = true
        }
    }

    private fun clearDiscordPresence() {
        val rpc = discordRpc ?: return
        if (!discordPresenceUp) return
        // Cleared before the launch, so a second pause does not queue a second clear.
        discordPresenceUp = false
        discordUpdateJob?.cancel()
        discordUpdateJob = scope.launch(Dispatchers.IO) { rpc.clearDiscordPresence() }
    }

    // Notification

    /** The notification's own buttons: like the playing track, and autoplay on or off. */
    fun notificationButtons(): List<CommandButton> {
        val id = player?.currentMediaItem?.mediaId
        val liked = id != null && LikeState.overrides.value[id] == LikeStatus.LIKE
        val autoplay = AppSettings.autoplay.value
        return listOf(
            CommandButton.Builder(if (liked) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED)
                .setDisplayName(getString(if (liked) R.string.remove_from_liked else R.string.like))
                .setSessionCommand(SessionCommand(ACTION_LIKE, Bundle.EMPTY))
                .build(),
            CommandButton.Builder(CommandButton.ICON_UNDEFINED)
                .setCustomIconResId(R.drawable.ic_autoplay)
                .setDisplayName(getString(if (autoplay) R.string.autoplay_on else R.string.autoplay_off))
                .setSessionCommand(SessionCommand(ACTION_AUTOPLAY, Bundle.EMPTY))
                .build(),
        )
    }

    private fun onCommand(action: String) {
        val p = player ?: return
        when (action) {
            ACTION_LIKE -> {
                val id = p.currentMediaItem?.mediaId ?: return
                // The toggle reads only the local override. Without one, the track counts as not
                // liked.
                val status = if (LikeState.overrides.value[id] == LikeStatus.LIKE) LikeStatus.INDIFFERENT else LikeStatus.LIKE
                LikeState.set(id, status)
                scope.launch { YtMusicRepository.rate(id, status) }
            }
            ACTION_AUTOPLAY -> {
                val on = !AppSettings.autoplay.value
                AppSettings.setAutoplay(on)
                val song = p.currentMediaItem?.toSong()
                // Turning autoplay on fills the queue at once instead of waiting for the last
                // track.
                if (on && song != null) autoplayJob = scope.launch { autoplayForCurrentTrack(p, song, AUTOPLAY_BATCH) }
            }
            ACTION_BEGIN_RADIO -> radioQueueOpen = true
            ACTION_COMMIT_RADIO -> {
                radioQueueOpen = false
                // The radio's tracks follow its seed; they become the autoplay section. They are put
                // back rather than replaced in place: items differing only in extras are equal, so an
                // in-place change would never reach the controllers.
                val from = p.currentMediaItemIndex + 1
                // Nothing to do when every following item is already marked, and none when nothing
                // follows.
                if ((from until p.mediaItemCount).all { p.getMediaItemAt(it).getFromAutoplay() }) return
                val marked = (from until p.mediaItemCount).map { p.getMediaItemAt(it).markedFromAutoplay() }
                // The end is exclusive, so this removes from `from` through the last item.
                p.removeMediaItems(from, p.mediaItemCount)
                p.addMediaItems(from, marked)
            }
        }
    }

    // Library loaders, kept for a few minutes so browsing does not refetch every list.

    private fun <T> Cached<T>?.fresh(): T? = this?.takeIf { SystemClock.elapsedRealtime() - it.atMs < CACHE_MS }?.value

    private fun List<Song>.remembered(): List<Song> = also { songs -> songs.forEach { songCache[it.videoId] = it } }

    /**
     * A failed fetch falls back to the stale list, then to an empty one.
     */
    suspend fun cachedRecentsSongs(): List<Song> = recents.fresh()
        ?: fetchRecentsSongs()?.remembered()?.also { recents = Cached(it, SystemClock.elapsedRealtime()) }
        ?: recents?.value.orEmpty()

    /**
     * Recents are read first, fetched if stale, and their ids go to the quick picks fetch.
     */
    suspend fun cachedQuickPicksSongs(): List<Song> = quickPicks.fresh()
        ?: fetchQuickPicksSongs(cachedRecentsSongs().mapTo(HashSet()) { it.videoId })?.remembered()
            ?.also { quickPicks = Cached(it, SystemClock.elapsedRealtime()) }
        ?: quickPicks?.value.orEmpty()

    suspend fun cachedHomeFeed(): HomeFeed? = homeFeed.fresh()
        ?: YtMusicRepository.home().getOrNull()?.also { homeFeed = Cached(it, SystemClock.elapsedRealtime()) }
        ?: homeFeed?.value

    suspend fun cachedLikedSongs(): List<Song> = liked.fresh()
        ?: fetchLikedSongs()?.remembered()?.also { liked = Cached(it, SystemClock.elapsedRealtime()) }
        ?: liked?.value.orEmpty()

    /** A browsable folder of the library. */
    fun createFolderItem(
        id: String,
        title: String,
        folderType: Int = MediaMetadata.FOLDER_TYPE_MIXED,
        isPlayable: Boolean = false,
    ): MediaItem = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setIsBrowsable(true)
                .setIsPlayable(isPlayable)
                .setFolderType(folderType)
                .build(),
        )
        .build()

    /** The entry shown where a list needs a signed-in account. */
    fun createLoginPromptItem(): MediaItem = MediaItem.Builder()
        .setMediaId("msg:login_required")
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(getString(R.string.sign_in_youtube_music))
                .setIsBrowsable(false)
                .setIsPlayable(false)
                .build(),
        )
        .build()

    /** [item] asking car screens to show it as a grid tile. */
    fun withGridStyle(item: MediaItem): MediaItem {
        // Copies the extras, so the item passed in keeps its own bundle.
        val extras = Bundle(item.mediaMetadata.extras ?: Bundle.EMPTY).apply {
            // Set under both the platform and the androidx key. CONTENT_STYLE_GRID is 2.
            putInt("android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT", CONTENT_STYLE_GRID)
            putInt("androidx.media.utils.CONTENT_STYLE_SINGLE_ITEM_HINT", CONTENT_STYLE_GRID)
        }
        return item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(extras).build()).build()
    }

    // Stream resolution

    /**
     * Turns an app track URI into the stream it plays from when the bytes are first read; device
     * files pass through, and stream URLs handed out directly get the headers they need.
     */
    private fun resolveDataSpec(spec: DataSpec): DataSpec {
        val uri = spec.uri
        // Device files pass through unchanged. HTTP URLs get the headers recorded for them, or go
        // as they are.
        when (uri.scheme) {
            "file", "content" -> return spec
            "http", "https" -> return streamHeaders[uri.toString()]?.let { spec.withAdditionalHeaders(it) } ?: spec
        }
        // The cache key is the video id set by toMediaItem. Without one, the id is taken from the
        // URI.
        val videoId = spec.key ?: AudioCache.keyOf(uri)
        val resolved = try {
            // The data source opens on a loading thread, which blocks here until the track is
            // resolved.
            runBlocking(TrackLog.about(videoId)) { resolveTrack(this@PlaybackService, videoId, spec) }
        } catch (e: Exception) {
            // Any failure becomes an IOException, so the player reports an I/O error and recover
            // runs.
            throw IOException("no stream for $videoId: ${e.message}", e)
        }
        // Recorded so that manifestItem can replay this stream as HLS or DASH.
        resolvedStreams[videoId] = resolved
        // Bytes cached from another copy of the track must not be mixed with this one's.
        AudioCache.claimRendition(videoId, Uri.parse(resolved.url))
        // Resolved headers are added last, so they win over a request header of the same name.
        return spec.buildUpon()
            .setUri(resolved.url)
            .setHttpRequestHeaders(spec.httpRequestHeaders + resolved.headers)
            .build()
    }

    /**
     * The stream [videoId] plays from: its downloaded file, one chosen ahead of time, its own
     * source's for another source's track, a source ranked above YouTube's copy of [target], else
     * YouTube's.
     */
    suspend fun resolveWithModulePriority(videoId: String, target: TrackMatcher.Target?): Resolved {
        // A downloaded song plays from its file while the file is there.
        savedUri(videoId, this)?.let { return Resolved(it.toString(), emptyMap(), substitute = false) }
        // A stream chosen earlier is reused, so a track is not re-matched on every read.
        StreamChoice.recall(videoId)?.let { return Resolved(it.stream.url, it.stream.headers, it.substitute) }
        // Another source's track key resolves through its own source, never YouTube.
        if (SourceRegistry.parseTrackKey(videoId) != null) {
            val stream = fetchSourceStream(DataSpec(playbackUri(Song(videoId, target?.title.orEmpty(), target?.artist.orEmpty(), null))))
                ?: throw IOException("its source has no stream")
            return Resolved(stream.url, stream.headers, substitute = false)
        }
        // Music videos are never substituted. Other tracks take a matching copy from a source
        // ranked above YouTube.
        if (target != null && !target.isVideo) {
            lookupWithTimeout(target)?.let {
                StreamChoice.remember(videoId, it, substitute = true)
                return Resolved(it.url, it.headers, substitute = true)
            }
        }
        // Reached only when no earlier step returned. A missing YouTube stream fails the read.
        return Resolved(streamUrlWithTimeout(videoId) ?: throw IOException("YouTube has no stream"), emptyMap(), substitute = false)
    }

    // Quality upgrade

    /** Starts the search for a better copy of a YouTube track that just started. */
    private fun lookForUpgrade(song: Song, item: MediaItem) {
        upgradeJob?.cancel()
        // Device files, downloads and other sources' tracks are not YouTube copies.
        if (song.localUri != null || song.videoId in Downloads.saved.value || SourceRegistry.parseTrackKey(song.videoId) != null) return
        if (!AppSettings.playbackQuality.value.keepsLossless) return
        val shelved = shelvedUpgrades[song.videoId]
        if (shelved == null) NerdStats.onLosslessRaceStart(song.videoId)
        // The URI is read on the main thread now. adoptCachedTrack compares it later to tell
        // whether the same copy is still playing.
        val uri = item.localConfiguration?.uri
        upgradeJob = scope.launch(Dispatchers.IO + TrackLog.about(song.videoId)) {
            try {
                lookForBetterCopy(song.videoId, shelved, uri)
            } finally {
                NerdStats.onLosslessRaceEnd(song.videoId)
            }
        }
    }

    /**
     * Takes the playing YouTube copy of [mediaId] at [uri] as the one to beat: QualityUpgrade then
     * searches for [mediaId] at the length the player measured. False when the track moved on or
     * plays from another copy.
     */
    suspend fun adoptCachedTrack(mediaId: String, uri: Uri, durationSec: Int?): Boolean = withContext(Dispatchers.Main) {
        val item = player?.currentMediaItem
        // The URI must match too: after a swap the item has the upgrade's URL, and it no longer
        // counts as the YouTube copy.
        if (item == null || item.mediaId != mediaId || item.localConfiguration?.uri != uri) return@withContext false
        val target = TrackMatcher.targetOf(item.toSong())
        // A measured length replaces the one parsed from the duration text.
        QualityUpgrade.watch(mediaId, if (durationSec != null) target.copy(durationSec = durationSec) else target)
        true
    }

    /** Plays [stream] in place of the playing copy of [mediaId] from where it is, once an audition proves it. */
    suspend fun swapIn(mediaId: String, stream: SourceStream) {
        val at = withContext(Dispatchers.Main) {
            val p = player ?: return@withContext null
            // Without a known duration, the audition has no length to compare.
            if (p.currentMediaItem?.mediaId != mediaId || p.duration == C.TIME_UNSET) null
            else SwapPoint(mediaId, p.currentPosition, p.duration)
        } ?: return
        // The audition runs off the main thread and can take up to 30 seconds
        // (AUDITION_TIMEOUT_MS).
        if (!auditionUpgrade(stream, at)) {
            TrackLog.w(TAG, "upgrade to ${stream.format.summary} failed its audition", mediaId)
            return
        }
        withContext(Dispatchers.Main) {
            val p = player ?: return@withContext
            val current = p.currentMediaItem ?: return@withContext
            // Checked again, because the track may have changed during the audition.
            if (current.mediaId != mediaId) return@withContext
            // Cached under the stream URL, not the video id, so the upgrade's bytes stay apart
            // from YouTube's. The autoplay mark and the song fields carry over.
            val upgraded = current.toSong().copy(sourceQuality = stream.format.summary).toMediaItem(current.getFromAutoplay())
                .buildUpon().setUri(stream.url).setCustomCacheKey(stream.url).build()
            val position = p.currentPosition
            val index = p.currentMediaItemIndex
            p.replaceMediaItem(index, upgraded)
            // The seek puts playback back at the position read just before the replace.
            p.seekTo(index, position)
            p.prepare()
            // Kept so that a later play of this track swaps the proved copy in again.
            shelvedUpgrades[mediaId] = stream
            TrackLog.d(TAG, "swapped in ${stream.format.summary} at ${position}ms", mediaId)
        }
    }

    /** Plays the first of [stream] silently on a player of its own; true when it plays and is the same length. */
    private suspend fun auditionUpgrade(stream: SourceStream, at: SwapPoint): Boolean {
        // The headers are registered before any player opens the URL, because resolveDataSpec adds
        // them to HTTP requests.
        streamHeaders[stream.url] = stream.headers
        val renditionAlreadyFilled = AudioCache.rendition(Uri.parse(stream.url)).filled
        // A failed warm-up does not stop the audition.
        runCatching { AuditionWarmLambda(renditionAlreadyFilled, stream.url).invoke() }
        // Built and used on the main thread, like the service's players. At volume 0 it is never
        // heard.
        val audition = withContext(Dispatchers.Main) {
            buildPlayer(handleAudioFocus = false).apply {
                volume = 0f
                setMediaItem(MediaItem.Builder().setUri(stream.url).setCustomCacheKey(stream.url).build())
                prepare()
            }
        }
        return try {
            AuditionVerdictLambda(this, audition, at, stream).invoke()
        } finally {
            // Released on the main thread even when the search is cancelled, so no audition player
            // is left behind.
            withContext(Dispatchers.Main + NonCancellable) { audition.releaseAudition() }
        }
    }

    /**
     * Waits for [audition] to be ready: the copy passes when it loads and lasts as long as the
     * playing one ([duration] ms) within a few seconds.
     */
    suspend fun auditionVerdict(audition: ExoPlayer, duration: Long, stream: SourceStream): Boolean =
        withTimeoutOrNull(AUDITION_TIMEOUT_MS) {
            withContext(Dispatchers.Main) {
                // Polls every 100 ms until ready or failed. The timeout around it turns a copy
                // that never loads into a failed audition.
                while (audition.playbackState != Player.STATE_READY && audition.playerError == null) delay(100)
                val length = audition.duration
                // Example: with the playing copy at 240,000 ms, 242,500 passes and 244,000 fails
                // (3,000 ms tolerance).
                audition.playerError == null && length != C.TIME_UNSET && abs(length - duration) <= LENGTH_TOLERANCE_MS
            }
        } ?: false.also { TrackLog.d(TAG, "audition of ${stream.format.summary} timed out") }

    // Error recovery

    private fun recover(error: PlaybackException) {
        val p = player ?: return
        val item = p.currentMediaItem ?: return
        val mediaId = item.mediaId
        // Counts per media id. A third failure of the same item gives up.
        val attempts = (failures[mediaId] ?: 0) + 1
        failures[mediaId] = attempts
        val verdict = verdictOf(error)
        // True when this item failed before it ever reached playing.
        val neverStarted = startedMediaId != mediaId
        // A missing file or denied permission gives up at the first failure. Anything else gives
        // up at MAX_ATTEMPTS (3).
        val givingUp = attempts >= MAX_ATTEMPTS || verdict == VERDICT_MISSING
        TrackLog.w(TAG, "playback failed (${error.errorCodeName}, $verdict), attempt $attempts", mediaId)
        // Device files and content URIs leave this null.
        val uri = item.localConfiguration?.uri?.takeUnless { it.scheme == "file" || it.scheme == "content" }
        // Read now, before the launch, while the failed item is still current.
        val position = p.currentPosition
        // A stream that turned out to be an HLS or DASH playlist is played again as one.
        val manifest = if (attempts == 1) manifestItem(item, error) else null
        if (manifest != null) {
            TrackLog.d(TAG, "replaying as ${manifest.localConfiguration?.mimeType}", mediaId)
            scope.launch { replayAsManifest(uri, mediaId, manifest, position) }
            return
        }
        scope.launch { skipOrRetry(uri, givingUp, verdict, error, neverStarted, attempts, mediaId, position) }
    }

    /** [item] declared as the manifest its stream is, when the player could not read it as a file. */
    private fun manifestItem(item: MediaItem, error: PlaybackException): MediaItem? {
        // Only a container the player could not recognize suggests that the stream is a manifest.
        if (error.errorCode != PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) return null
        // The cache key is the video id that resolvedStreams is keyed by. An item without one, or
        // never resolved, gives null.
        val stream = resolvedStreams[item.localConfiguration?.customCacheKey ?: return null] ?: return null
        // Inferred from the URL alone. A URL that names neither HLS nor DASH gives null.
        val mime = when (Util.inferContentType(Uri.parse(stream.url))) {
            C.CONTENT_TYPE_HLS -> MimeTypes.APPLICATION_M3U8
            C.CONTENT_TYPE_DASH -> MimeTypes.APPLICATION_MPD
            else -> return null
        }
        streamHeaders[stream.url] = stream.headers
        // A manifest's segments are cached under their own URLs.
        return item.buildUpon().setUri(stream.url).setMimeType(mime).setCustomCacheKey(null).build()
    }

    private fun verdictOf(error: PlaybackException): String = when (error.errorCode) {
        // Offline only when the network is known to be down. Unknown or up gives network.
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            if (networkUp.value == false) VERDICT_OFFLINE else "network"
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
            "http ${(error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: "error"}"
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> VERDICT_MISSING
        in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> "undecodable"
        else -> "error"
    }

    /**
     * Why a track that keeps failing is skipped; null while the device is offline, where skipping would
     * only run through the queue.
     */
    fun skipReason(verdict: String, error: PlaybackException, neverStarted: Boolean, attempts: Int): String? {
        // Offline never skips: every item would fail the same way.
        if (verdict == VERDICT_OFFLINE) return null
        // Example: verdict http 403 after three tries of an item that never played reads "http 403
        // (...) after 3 attempts, never started".
        val tries = if (attempts == 1) "1 attempt" else "$attempts attempts"
        return "$verdict (${error.errorCodeName}) after $tries" + if (neverStarted) ", never started" else ""
    }

    /** Moves past [mediaId] when it is still the current item, playing on from the next one. */
    fun skipPastUnplayable(mediaId: String, reason: String) {
        val p = player ?: return
        // A later item may already be current by the time this runs. It is then left alone.
        if (p.currentMediaItem?.mediaId != mediaId) return
        TrackLog.w(TAG, "skipping unplayable track: $reason", mediaId)
        failures.remove(mediaId)
        if (retryingMediaId == mediaId) retryingMediaId = null
        // At the end of the queue the player pauses instead of failing again.
        if (p.hasNextMediaItem()) {
            p.seekToNextMediaItem()
            p.prepare()
            p.play()
        } else {
            p.pause()
        }
    }

    // Library

    inner class MediaLibraryCallback : MediaLibrarySession.Callback {
        private val service get() = this@PlaybackService

        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Custom actions must be listed as available, or controllers cannot send them.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
                .apply { CUSTOM_ACTIONS.forEach { add(SessionCommand(it, Bundle.EMPTY)) } }
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands)
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Unknown actions are refused, never passed to onCommand.
            if (customCommand.customAction !in CUSTOM_ACTIONS) {
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            if (customCommand.customAction != ACTION_COMMIT_RADIO) {
                onCommand(customCommand.customAction)
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            // The radio's queue edits sent before the commit may still be resolving their items.
            return scope.future {
                // Only the latest edit is awaited, because each edit replaces pendingQueueEdit.
                pendingQueueEdit?.join()
                onCommand(customCommand.customAction)
                SessionResult(SessionResult.RESULT_SUCCESS)
            }
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Warms the home feed in the background, so the root answers at once.
            scope.launch { warmHomeFeed(service) }
            return Futures.immediateFuture(libraryItem("root", service).let { LibraryResult.ofItem(it.value!!, params) })
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(libraryItem(mediaId, service))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = scope.future { onGetChildrenResult(parentId, page, pageSize, params) }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> = scope.future { searchAndNotify(query, session, browser, params) }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = scope.future { searchResultPage(query, page, pageSize, params) }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
        ): ListenableFuture<List<MediaItem>> =
            scope.async { resolveMediaItems(this@MediaLibraryCallback, mediaItems) }.also { pendingQueueEdit = it }.asListenableFuture()

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
            scope.async { SetMediaItemsLambda(this@MediaLibraryCallback, mediaItems, startIndex, startPositionMs).invoke() }
                .also { pendingQueueEdit = it }.asListenableFuture()

        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> = scope.future { resumptionItems() }

        /**
         * The playable items [mediaItems] stand for: songs are rebuilt from their metadata (a
         * controller's items arrive without URIs), library folders and playlists expand to their songs,
         * and a voice search plays its results.
         */
        suspend fun resolveMediaItems(mediaItems: List<MediaItem>): List<MediaItem> = mediaItems.flatMap { item ->
            val id = item.mediaId
            val query = item.requestMetadata.searchQuery
            val songs: List<Song>? = when {
                // An empty id with a search query is a voice search.
                id.isEmpty() && query != null -> SearchSongsLambda(query).invoke()
                id == "recents" -> cachedRecentsSongs()
                id == "quick_picks" -> cachedQuickPicksSongs()
                id == "liked" -> cachedLikedSongs()
                id == "playlists" -> FirstPlaylistSongsLambda().invoke()
                id.startsWith("playlist:") -> PlaylistSongsLambda(id.removePrefix("playlist:")).invoke()
                id.startsWith("browse:") -> BrowseSongsLambda(id.removePrefix("browse:")).invoke()
                // Message items such as the sign-in prompt expand to nothing.
                id.startsWith("msg:") -> emptyList()
                else -> null
            }
            when {
                // Expanded songs are remembered by id, so a browser can name them later.
                songs != null -> songs.remembered().map { it.toMediaItem() }
                // A bare id from a browser is known from the lists served to it.
                item.mediaMetadata.title == null -> listOfNotNull(songCache[id]?.toMediaItem())
                else -> listOf(item.toSong().toMediaItem(item.getFromAutoplay()))
            }
        }
    }

    companion object {
        private const val TAG = "BitChord"
        const val ACTION_LIKE = "com.music.bitchord.LIKE"
        const val ACTION_AUTOPLAY = "com.music.bitchord.AUTOPLAY"
        private val CUSTOM_ACTIONS = setOf(ACTION_LIKE, ACTION_AUTOPLAY, ACTION_BEGIN_RADIO, ACTION_COMMIT_RADIO)
        private const val VERDICT_OFFLINE = "offline"
        private const val VERDICT_MISSING = "missing"
        private const val MAX_ATTEMPTS = 3
        private const val AUTOPLAY_BATCH = 10
        private const val LYRIC_TICK_MS = 500L
        /**
         * 10 minutes, in milliseconds.
         */
        private const val CACHE_MS = 10 * 60_000L
        private const val AUDITION_TIMEOUT_MS = 30_000L
        /**
         * 3 seconds, in milliseconds, either way of the playing length.
         */
        private const val LENGTH_TOLERANCE_MS = 3_000L
        private const val CONTENT_STYLE_GRID = 2
    }
}
