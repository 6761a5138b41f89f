package com.music.bitchord.data.sources

import com.music.bitchord.data.model.Song

/**
 * A place tracks can be searched and streamed from, built from one [SourceConfig]. The songs a
 * source finds carry its track keys ([SourceRegistry.trackKey]) as their video ids.
 */
interface MusicSource {
    val config: SourceConfig
    val configId: String get() = config.configId
    val kind: SourceKind get() = config.kind
    /**
     * Defaults to the config's name, which itself defaults to the kind's label.
     */
    val displayName: String get() = config.name

    /**
     * At most [limit] tracks for [query]. [waitForAll] asks a source that fans out to several
     * places to wait for every one of them rather than answer with the first.
     */
    suspend fun search(query: String, limit: Int, waitForAll: Boolean = false): List<Song>

    /** A stream of the track [trackId] as [request] asks, or null when the source has none. */
    suspend fun stream(trackId: String, request: StreamRequest): SourceStream?

    /** Whether the source answers now; failures are [SourceHealth.Unreachable] with their reason. */
    suspend fun health(): SourceHealth
}

/** The kinds of source; [canServeLossless] kinds may offer lossless copies. */
enum class SourceKind(val label: String, val canServeLossless: Boolean, val defaultBaseUrl: String) {
    /**
     * Kinds are stored by name inside the sources JSON, so renaming one makes the saved list fail
     * to decode and AppSettings falls back to its defaults.
     */
    YOUTUBE("YouTube Music", false, "https://music.youtube.com"),
    /**
     * The only kind in the lossless pool of forDownload; YOUTUBE never enters it.
     */
    JIOSAAVN("JioSaavn", true, "https://www.jiosaavn.com"),
}

/** One configured source, as the sources list keeps it (in AppSettings, in rank order). */
@kotlinx.serialization.Serializable
data class SourceConfig(
    val configId: String,
    val kind: SourceKind,
    val name: String = kind.label,
    /** The server the source's API is asked at (a mirror or proxy may stand in for the default). */
    val baseUrl: String = kind.defaultBaseUrl,
    val enabled: Boolean = true,
    /** Whether the source is used for playback and search, not only for downloads. */
    val forPlayback: Boolean = true,
)

/** How a source answered a health check. */
sealed interface SourceHealth {
    data class Reachable(val latencyMs: Long) : SourceHealth
    data class Unreachable(val reason: String) : SourceHealth
}

/** What is asked of a source's stream. */
sealed interface StreamRequest {
    /** A lossless copy, or the best the source has (marked [SourceStream.belowRequest]). */
    data object Lossless : StreamRequest

    /** The best copy the source has, lossless or not. */
    data object Best : StreamRequest

    /** A lossy copy of at most [maxKbps]. */
    data class Capped(val maxKbps: Int) : StreamRequest
}

/** What a stream holds, as far as the source says. */
data class StreamFormat(
    val codec: String = "",
    val bitrateKbps: Int? = null,
    val sampleRate: Int? = null,
    val bitDepth: Int? = null,
    val isLossless: Boolean? = null,
    val isDolbyAtmos: Boolean = false,
    val identity: Identity = Identity.MATCH,
) {
    /** How the copy was tied to the wanted track: [ID] when it was identified beyond doubt. */
    enum class Identity {
        /**
         * MATCH is the default for StreamFormat.identity.
         */
        ID, MATCH;

        val isId: Boolean get() = this == ID
    }

    /** A short description, e.g. "FLAC 16-bit/44.1 kHz" or "AAC 320 kbps". */
    val summary: String
        get() = buildString {
            // Dolby Atmos replaces the codec name, and an empty codec reads "Unknown codec".
            append(if (isDolbyAtmos) "Dolby Atmos" else codec.uppercase().ifEmpty { "Unknown codec" })
            bitDepth?.let { append(" $it-bit") }
            // 44100 Hz becomes "44.1" and 48000 becomes "48" (".0" removed). With a bit depth the
            // result is "24-bit/48 kHz"; without one it is " 48 kHz".
            sampleRate?.let { append(if (bitDepth != null) "/" else " ").append("${it / 1000.0}".removeSuffix(".0")).append(" kHz") }
            // The bitrate always comes last, e.g. "AAC 320 kbps".
            bitrateKbps?.let { append(" $it kbps") }
        }
}
