package com.music.bitchord.data.sources

import com.music.bitchord.data.jiosaavn.JioSaavnSource
import com.music.bitchord.data.settings.AppSettings

/** The configured sources (kept in AppSettings, in rank order) and the keys of their tracks. */
object SourceRegistry {
    /**
     * Ids without this prefix are not source keys, and parseTrackKey returns null for them.
     */
    private const val KEY_PREFIX = "src:"

    /** Enabled sources in rank order. */
    fun active(): List<MusicSource> = AppSettings.sources.value.filter { it.enabled }.map(::sourceOf)

    /** Enabled sources used for playback and search, in rank order. */
    fun activeForPlayback(): List<MusicSource> =
        AppSettings.sources.value.filter { it.enabled && it.forPlayback }.map(::sourceOf)

    /** The source [config] describes. */
    fun sourceOf(config: SourceConfig): MusicSource = when (config.kind) {
        // Each call builds a new source object from the config.
        SourceKind.YOUTUBE -> YouTubeSource(config)
        SourceKind.JIOSAAVN -> JioSaavnSource(config)
    }

    /** The video id a track [trackId] of source [configId] is known by in the app. */
    fun trackKey(configId: String, trackId: String) = "$KEY_PREFIX$configId:$trackId"

    /** The (configId, trackId) of a source track's key, or null for any other id. */
    fun parseTrackKey(key: String): Pair<String, String>? {
        if (!key.startsWith(KEY_PREFIX)) return null
        // The config id runs up to the first ':', so it must not contain one. "src:a:b:c" parses
        // to ("a", "b:c").
        val configId = key.removePrefix(KEY_PREFIX).substringBefore(':', "")
        val trackId = key.removePrefix(KEY_PREFIX).substringAfter(':', "")
        // "src:" or "src:a" (no second colon) yields an empty part and returns null.
        return if (configId.isEmpty() || trackId.isEmpty()) null else configId to trackId
    }

    /** The configured source a track key names, with the track's id there; null when none is configured. */
    fun sourceForKey(key: String): Pair<MusicSource, String>? {
        val (configId, trackId) = parseTrackKey(key) ?: return null
        // Disabled configs still resolve here, because the list is not filtered by enabled.
        val config = AppSettings.sources.value.firstOrNull { it.configId == configId } ?: return null
        return sourceOf(config) to trackId
    }

    /** The health of a source not yet saved, e.g. a server being edited. */
    suspend fun probeCandidate(candidate: SourceConfig): SourceHealth = sourceOf(candidate).health()
}
