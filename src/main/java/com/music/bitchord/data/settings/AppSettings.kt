package com.music.bitchord.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.music.bitchord.data.lyrics.LyricsSource
import com.music.bitchord.data.sources.SourceConfig
import com.music.bitchord.data.sources.SourceKind
import com.music.bitchord.playback.smart.CrossfadeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The app's settings. Each key is a [StateFlow] plus a setter that stores the value in
 * SharedPreferences. [init] (from the Application) loads the stored values; before it, and for keys
 * never written, every flow holds its default.
 */
object AppSettings {
    /**
     * Null until init; a setter called before then changes only the flow, and nothing is stored.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Must stay declared above every key property, because object properties are initialized in
     * source order and key() appends to this list.
     */
    private val keys = mutableListOf<Key<*>>()

    /** One stored key: its flow, and how its value is written to / read from a preference string. */
    private class Key<T>(
        val name: String,
        val default: T,
        val decode: (String) -> T?,
        val encode: (T) -> String,
    ) {
        // Starts at the default, so anything read before init, or for a key never written, sees
        // the default.
        val flow = MutableStateFlow(default)

        fun load(from: SharedPreferences) {
            // A missing entry, or one that decode rejects by returning null, loads the default;
            // the stored string itself is left untouched.
            flow.value = from.getString(name, null)?.let(decode) ?: default
        }

        fun set(value: T) {
            flow.value = value
            // apply() writes to disk asynchronously, but the flow already holds the new value.
            prefs?.edit()?.putString(name, encode(value))?.apply()
        }
    }

    /**
     * Every value is stored as a string whatever its type, so decode must read back what encode
     * (toString() unless given) writes.
     */
    private fun <T> key(name: String, default: T, decode: (String) -> T?, encode: (T) -> String = { it.toString() }) =
        Key(name, default, decode, encode).also { keys += it }

    /**
     * Only exactly "true" or "false" decode; any other stored text loads the default.
     */
    private fun bool(name: String, default: Boolean) = key(name, default, String::toBooleanStrictOrNull)
    private fun string(name: String, default: String) = key(name, default, { it })
    /**
     * Text that is not a number, or lies outside the Int range, loads the default.
     */
    private fun int(name: String, default: Int) = key(name, default, String::toIntOrNull)
    /**
     * Stored by constant name, so a renamed or removed constant loads the default.
     */
    private inline fun <reified E : Enum<E>> enum(name: String, default: E) =
        key(name, default, { stored -> enumValues<E>().firstOrNull { it.name == stored } }, { it.name })

    /**
     * A stored name with no matching entry is dropped, and an empty string gives an empty list
     * rather than null, so it does not fall back to the default.
     */
    private fun lyricsSourcesOf(stored: String): List<LyricsSource> =
        stored.split(',').mapNotNull { name -> LyricsSource.entries.firstOrNull { it.name == name } }

    /** Loads every stored value; called from the Application before any screen or the service reads a key. */
    fun init(context: Context) {
        val stored = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefs = stored
        // Replaces each default with its stored value.
        keys.forEach { it.load(stored) }
        // Registered after loading, so followNetwork reads the stored Wi-Fi and cellular
        // qualities. This needs ACCESS_NETWORK_STATE, and without a ConnectivityManager
        // playbackQuality keeps its stored value.
        context.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Any network that has a cellular transport counts as mobile data, even if it has
                // other transports too.
                onMobileData = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                // Each capability change rewrites playbackQuality, and its stored value, from the
                // quality for the current network.
                followNetwork()
            }
        })
    }

    // Appearance
    private val themeModeKey = enum("theme_mode", ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = themeModeKey.flow
    fun setThemeMode(value: ThemeMode) = themeModeKey.set(value)

    private val highPerformanceModeKey = bool("high_performance_mode", false)
    val highPerformanceMode: StateFlow<Boolean> = highPerformanceModeKey.flow
    fun setHighPerformanceMode(value: Boolean) = highPerformanceModeKey.set(value)

    /** The refresh rate high-performance mode asks for, in Hz; 0 means the display's highest. */
    private val performanceRefreshRateKey = int("performance_refresh_rate", 0)
    val performanceRefreshRate: StateFlow<Int> = performanceRefreshRateKey.flow
    fun setPerformanceRefreshRate(value: Int) = performanceRefreshRateKey.set(value)

    private val liquidGlassKey = bool("liquid_glass", true)
    val liquidGlass: StateFlow<Boolean> = liquidGlassKey.flow
    fun setLiquidGlass(value: Boolean) = liquidGlassKey.set(value)

    /** Draws lyrics and backgrounds without the blur that follows playback. */
    private val reduceDynamicBlurKey = bool("reduce_dynamic_blur", false)
    val reduceDynamicBlur: StateFlow<Boolean> = reduceDynamicBlurKey.flow
    fun setReduceDynamicBlur(value: Boolean) = reduceDynamicBlurKey.set(value)

    // Lyrics
    private val syncedLyricsKey = bool("synced_lyrics", true)
    val syncedLyrics: StateFlow<Boolean> = syncedLyricsKey.flow
    fun setSyncedLyrics(value: Boolean) = syncedLyricsKey.set(value)

    /** The lyrics providers that are asked at all. */
    private val lyricsSourcesKey = key(
        "lyrics_sources", LyricsSource.entries.toSet(), { lyricsSourcesOf(it).toSet() }, { it.joinToString(",") { s -> s.name } },
    )
    /**
     * Defaults to every provider. The set is stored as comma-joined names in the set's iteration
     * order.
     */
    val lyricsSources: StateFlow<Set<LyricsSource>> = lyricsSourcesKey.flow
    fun setLyricsSources(value: Set<LyricsSource>) = lyricsSourcesKey.set(value)

    /** The order in which lyrics providers are asked. */
    private val lyricsSourceOrderKey = key(
        "lyrics_source_order", LyricsSource.entries.toList(), ::lyricsSourcesOf, { it.joinToString(",") { s -> s.name } },
    )
    /**
     * Providers missing from the stored list are not added back, and an empty stored value gives
     * an empty order.
     */
    val lyricsSourceOrder: StateFlow<List<LyricsSource>> = lyricsSourceOrderKey.flow
    fun setLyricsSourceOrder(value: List<LyricsSource>) = lyricsSourceOrderKey.set(value)

    /** Prefer word-by-word (syllable) synced lyrics over line-synced ones. */
    private val prioritizeSyllableSyncKey = bool("prioritize_syllable_sync", false)
    val prioritizeSyllableSync: StateFlow<Boolean> = prioritizeSyllableSyncKey.flow
    fun setPrioritizeSyllableSync(value: Boolean) = prioritizeSyllableSyncKey.set(value)

    // Discord Rich Presence
    private val discordRpcEnabledKey = bool("discord_rpc_enabled", false)
    val discordRpcEnabled: StateFlow<Boolean> = discordRpcEnabledKey.flow
    fun setDiscordRpcEnabled(value: Boolean) = discordRpcEnabledKey.set(value)

    private val discordTokenKey = string("discord_token", "")
    val discordToken: StateFlow<String> = discordTokenKey.flow
    fun setDiscordToken(value: String) = discordTokenKey.set(value)

    private val discordUsernameKey = string("discord_username", "")
    val discordUsername: StateFlow<String> = discordUsernameKey.flow
    private val discordNameKey = string("discord_name", "")
    val discordName: StateFlow<String> = discordNameKey.flow
    private val discordAvatarKey = string("discord_avatar", "")
    val discordAvatar: StateFlow<String> = discordAvatarKey.flow

    /** Stores the Discord account the token belongs to; a missing name or avatar is stored as "". */
    fun setDiscordAccount(username: String, name: String?, avatar: String?) {
        // These are three separate writes, so a collector may see the new username alongside the
        // old name and avatar.
        discordUsernameKey.set(username)
        discordNameKey.set(name.orEmpty())
        discordAvatarKey.set(avatar.orEmpty())
    }

    /** Show the track in the presence's details line rather than only in its name. */
    private val discordUseDetailsKey = bool("discord_use_details", true)
    val discordUseDetails: StateFlow<Boolean> = discordUseDetailsKey.flow
    fun setDiscordUseDetails(value: Boolean) = discordUseDetailsKey.set(value)

    /** The Discord status sent with the presence: "online", "idle" or "dnd". */
    private val discordStatusKey = string("discord_status", "online")
    val discordStatus: StateFlow<String> = discordStatusKey.flow
    fun setDiscordStatus(value: String) = discordStatusKey.set(value)

    private val discordButton1TextKey = string("discord_button1_text", "Listen on YouTube Music")
    val discordButton1Text: StateFlow<String> = discordButton1TextKey.flow
    fun setDiscordButton1Text(value: String) = discordButton1TextKey.set(value)

    private val discordButton1VisibleKey = bool("discord_button1_visible", true)
    val discordButton1Visible: StateFlow<Boolean> = discordButton1VisibleKey.flow
    fun setDiscordButton1Visible(value: Boolean) = discordButton1VisibleKey.set(value)

    private val discordButton2TextKey = string("discord_button2_text", "")
    val discordButton2Text: StateFlow<String> = discordButton2TextKey.flow
    fun setDiscordButton2Text(value: String) = discordButton2TextKey.set(value)

    private val discordButton2VisibleKey = bool("discord_button2_visible", false)
    val discordButton2Visible: StateFlow<Boolean> = discordButton2VisibleKey.flow
    fun setDiscordButton2Visible(value: Boolean) = discordButton2VisibleKey.set(value)

    /** The activity type sent: "listening", "playing", "watching" or "competing". */
    private val discordActivityTypeKey = string("discord_activity_type", "listening")
    val discordActivityType: StateFlow<String> = discordActivityTypeKey.flow
    fun setDiscordActivityType(value: String) = discordActivityTypeKey.set(value)

    /** The activity name shown after the verb; blank means the track title. */
    private val discordActivityNameKey = string("discord_activity_name", "")
    val discordActivityName: StateFlow<String> = discordActivityNameKey.flow
    fun setDiscordActivityName(value: String) = discordActivityNameKey.set(value)

    private val discordAdvancedModeKey = bool("discord_advanced_mode", false)
    val discordAdvancedMode: StateFlow<Boolean> = discordAdvancedModeKey.flow
    fun setDiscordAdvancedMode(value: Boolean) = discordAdvancedModeKey.set(value)

    // Scrobbling
    private val lastfmEnabledKey = bool("lastfm_enabled", false)
    val lastfmEnabled: StateFlow<Boolean> = lastfmEnabledKey.flow
    fun setLastfmEnabled(value: Boolean) = lastfmEnabledKey.set(value)

    private val lastfmUsernameKey = string("lastfm_username", "")
    val lastfmUsername: StateFlow<String> = lastfmUsernameKey.flow
    fun setLastfmUsername(value: String) = lastfmUsernameKey.set(value)

    private val lastfmSessionKeyKey = string("lastfm_session_key", "")
    val lastfmSessionKey: StateFlow<String> = lastfmSessionKeyKey.flow
    fun setLastfmSessionKey(value: String) = lastfmSessionKeyKey.set(value)

    private val lastfmApiKeyKey = string("lastfm_api_key", "")
    val lastfmApiKey: StateFlow<String> = lastfmApiKeyKey.flow
    fun setLastfmApiKey(value: String) = lastfmApiKeyKey.set(value)

    private val lastfmSecretKey = string("lastfm_secret", "")
    val lastfmSecret: StateFlow<String> = lastfmSecretKey.flow
    fun setLastfmSecret(value: String) = lastfmSecretKey.set(value)

    /** The scrobbling API root; blank means the public Last.fm one. */
    private val lastfmEndpointKey = string("lastfm_endpoint", "")
    val lastfmEndpoint: StateFlow<String> = lastfmEndpointKey.flow

    /** Whether scrobbling can run at all: an API key and secret are set. */
    val scrobblingAvailable: Boolean
        get() = lastfmApiKey.value.isNotBlank() && lastfmSecret.value.isNotBlank()

    private val scrobbleEnabledKey = bool("scrobble_enabled", true)
    val scrobbleEnabled: StateFlow<Boolean> = scrobbleEnabledKey.flow
    fun setScrobbleEnabled(value: Boolean) = scrobbleEnabledKey.set(value)

    private val lastfmNowPlayingKey = bool("lastfm_now_playing", true)
    val lastfmNowPlaying: StateFlow<Boolean> = lastfmNowPlayingKey.flow
    fun setLastfmNowPlaying(value: Boolean) = lastfmNowPlayingKey.set(value)

    private val lastfmPrimaryArtistOnlyKey = bool("lastfm_primary_artist_only", false)
    val lastfmPrimaryArtistOnly: StateFlow<Boolean> = lastfmPrimaryArtistOnlyKey.flow
    fun setLastfmPrimaryArtistOnly(value: Boolean) = lastfmPrimaryArtistOnlyKey.set(value)

    /** Tracks shorter than this many seconds are not scrobbled. */
    private val scrobbleMinDurationKey = int("scrobble_min_duration", 30)
    val scrobbleMinDuration: StateFlow<Int> = scrobbleMinDurationKey.flow
    fun setScrobbleMinDuration(value: Int) = scrobbleMinDurationKey.set(value)

    /** A track is scrobbled after this share of it has played, or after [scrobbleDelaySeconds]. */
    private val scrobbleDelayPercentKey = key("scrobble_delay_percent", 0.5f, String::toFloatOrNull)
    /**
     * 0.5 means half the track. The value is stored through Float.toString (0.5 becomes "0.5") and
     * read back with toFloatOrNull.
     */
    val scrobbleDelayPercent: StateFlow<Float> = scrobbleDelayPercentKey.flow
    fun setScrobbleDelayPercent(value: Float) = scrobbleDelayPercentKey.set(value)

    /**
     * 240 seconds is four minutes.
     */
    private val scrobbleDelaySecondsKey = int("scrobble_delay_seconds", 240)
    val scrobbleDelaySeconds: StateFlow<Int> = scrobbleDelaySecondsKey.flow
    fun setScrobbleDelaySeconds(value: Int) = scrobbleDelaySecondsKey.set(value)

    private val listenBrainzTokenKey = string("listenbrainz_token", "")
    val listenBrainzToken: StateFlow<String> = listenBrainzTokenKey.flow
    fun setListenBrainzToken(value: String) = listenBrainzTokenKey.set(value)

    private val listenBrainzPrimaryArtistOnlyKey = bool("listenbrainz_primary_artist_only", false)
    val listenBrainzPrimaryArtistOnly: StateFlow<Boolean> = listenBrainzPrimaryArtistOnlyKey.flow

    // Playback
    /** The most the audio cache may hold, in bytes. */
    private val audioCacheLimitBytesKey = key("audio_cache_limit_bytes", 512L * 1024 * 1024, String::toLongOrNull)
    /**
     * The default is 512 MiB, or 536,870,912 bytes. The L suffix makes the key a Long, which
     * matches toLongOrNull.
     */
    val audioCacheLimitBytes: StateFlow<Long> = audioCacheLimitBytesKey.flow
    fun setAudioCacheLimitBytes(value: Long) = audioCacheLimitBytesKey.set(value)

    /** Keep playing related songs when the queue ends. */
    private val autoplayKey = bool("autoplay", true)
    val autoplay: StateFlow<Boolean> = autoplayKey.flow
    fun setAutoplay(value: Boolean) = autoplayKey.set(value)

    /** Leave songs already played this session out of autoplay suggestions. */
    private val dontRepeatSuggestionsKey = bool("dont_repeat_suggestions", true)
    val dontRepeatSuggestions: StateFlow<Boolean> = dontRepeatSuggestionsKey.flow

    private val downloadQualityKey = enum("download_quality", DownloadQuality.HIGH)
    val downloadQuality: StateFlow<DownloadQuality> = downloadQualityKey.flow
    fun setDownloadQuality(value: DownloadQuality) = downloadQualityKey.set(value)

    /** The quality tracks play in: YouTube's bitrate cap, and whether a lossless copy is sought. */
    private val playbackQualityKey = enum("playback_quality", DownloadQuality.HIGH)
    /**
     * followNetwork overwrites this on every network change and every Wi-Fi or cellular quality
     * change.
     */
    val playbackQuality: StateFlow<DownloadQuality> = playbackQualityKey.flow
    fun setPlaybackQuality(value: DownloadQuality) = playbackQualityKey.set(value)

    /** Streaming quality on Wi-Fi and on mobile data; [playbackQuality] takes the one for the network in use. */
    private val wifiQualityKey = enum("wifi_quality", DownloadQuality.HIGH)
    val wifiQuality: StateFlow<DownloadQuality> = wifiQualityKey.flow
    /**
     * Reapplies at once, so the current network's quality takes effect without waiting for a
     * network change.
     */
    fun setWifiQuality(value: DownloadQuality) = wifiQualityKey.set(value).also { followNetwork() }

    private val cellularQualityKey = enum("cellular_quality", DownloadQuality.HIGH)
    val cellularQuality: StateFlow<DownloadQuality> = cellularQualityKey.flow
    fun setCellularQuality(value: DownloadQuality) = cellularQualityKey.set(value).also { followNetwork() }

    /**
     * Stays false until the first network callback, so until then the setters apply the Wi-Fi
     * quality.
     */
    private var onMobileData = false
    private fun followNetwork() = setPlaybackQuality(if (onMobileData) cellularQuality.value else wifiQuality.value)

    /** The configured music sources in rank order (see data.sources.SourceRegistry). */
    private val sourcesKey = key(
        "sources",
        listOf(SourceConfig("youtube", SourceKind.YOUTUBE), SourceConfig("jiosaavn", SourceKind.JIOSAAVN)),
        { runCatching { Json.decodeFromString(ListSerializer(SourceConfig.serializer()), it) }.getOrNull() },
        { Json.encodeToString(ListSerializer(SourceConfig.serializer()), it) },
    )
    /**
     * A stored list that fails to parse falls back to the two default sources. That covers bad
     * JSON, an unknown field and an unknown kind name. Missing optional fields take their
     * defaults.
     */
    val sources: StateFlow<List<SourceConfig>> = sourcesKey.flow
    /**
     * The list order is the rank order used by SourceRegistry.active() and forDownload.
     */
    fun setSources(value: List<SourceConfig>) = sourcesKey.set(value)

    private val playbackSpeedKey = key("playback_speed", 1f, String::toFloatOrNull)
    val playbackSpeed: StateFlow<Float> = playbackSpeedKey.flow
    fun setPlaybackSpeed(value: Float) = playbackSpeedKey.set(value)

    private val skipSilenceKey = bool("skip_silence", false)
    val skipSilence: StateFlow<Boolean> = skipSilenceKey.flow
    fun setSkipSilence(value: Boolean) = skipSilenceKey.set(value)

    private val spatialAudioKey = bool("spatial_audio", false)
    val spatialAudio: StateFlow<Boolean> = spatialAudioKey.flow
    fun setSpatialAudio(value: Boolean) = spatialAudioKey.set(value)

    private val outputPcmModeKey = enum("output_pcm_mode", OutputPcmMode.PCM_16BIT)
    val outputPcmMode: StateFlow<OutputPcmMode> = outputPcmModeKey.flow
    fun setOutputPcmMode(value: OutputPcmMode) = outputPcmModeKey.set(value)

    private val crossfadeModeKey = enum("crossfade_mode", CrossfadeMode.STANDARD)
    val crossfadeMode: StateFlow<CrossfadeMode> = crossfadeModeKey.flow
    fun setCrossfadeMode(value: CrossfadeMode) = crossfadeModeKey.set(value)

    /** Whether the ending track fades into the next one (in [crossfadeMode]). */
    private val crossfadeKey = bool("crossfade", false)
    val crossfade: StateFlow<Boolean> = crossfadeKey.flow
    fun setCrossfade(value: Boolean) = crossfadeKey.set(value)

    // Search
    /** Past search queries, newest first. */
    private val recentSearchesKey = key(
        "recent_searches", emptyList<String>(),
        { runCatching { Json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull() },
        { Json.encodeToString(ListSerializer(String.serializer()), it) },
    )
    /**
     * Stored as a JSON array so queries containing commas survive. Bad JSON loads an empty list,
     * and the setter keeps the caller's order and length.
     */
    val recentSearches: StateFlow<List<String>> = recentSearchesKey.flow
    fun setRecentSearches(value: List<String>) = recentSearchesKey.set(value)

    // Library
    /** Browse ids of the playlists pinned to the front of the Library, in pin order. */
    private val pinnedPlaylistsKey = key(
        "pinned_playlists", emptyList<String>(),
        { runCatching { Json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull() },
        { Json.encodeToString(ListSerializer(String.serializer()), it) },
    )
    /**
     * Bad JSON loads an empty list, so no playlists are pinned.
     */
    val pinnedPlaylists: StateFlow<List<String>> = pinnedPlaylistsKey.flow
    fun setPinnedPlaylists(value: List<String>) = pinnedPlaylistsKey.set(value)

    // Network
    /** A base URL every request is sent to instead of its own host (blank: none); see data.Http. */
    private val endpointOverrideKey = string("endpoint_override", "")
    val endpointOverride: StateFlow<String> = endpointOverrideKey.flow
    fun setEndpointOverride(value: String) = endpointOverrideKey.set(value)
}
