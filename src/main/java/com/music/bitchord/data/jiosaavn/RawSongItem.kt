package com.music.bitchord.data.jiosaavn

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A song as JioSaavn's API (api_version 4) lists it; absent fields decode to their defaults. */
@Serializable
data class RawSongItem(
    val id: String = "",
    val title: String = "",
    val image: String = "",
    @SerialName("explicit_content")
    val explicitContent: String = "0",
    @SerialName("more_info")
    val moreInfo: RawMoreInfo = RawMoreInfo(),
) {
    /**
     * Only the text "1" marks a song explicit. Any other value, or a missing field, reads as not
     * explicit.
     */
    val isExplicit: Boolean get() = explicitContent == "1"
}

/** The song's details: album, length in seconds, artists, the media token and the qualities on offer. */
@Serializable
data class RawMoreInfo(
    val album: String = "",
    val duration: String = "",
    val artistMap: RawArtistMap = RawArtistMap(),
    @SerialName("encrypted_media_url")
    val encryptedMediaUrl: String = "",
    @SerialName("320kbps")
    val has320: String = "false",
    val lossless: String = "false",
)

/** The answer of search.getResults. */
@Serializable
data class RawSearchPage(val total: Int = 0, val results: List<RawSongItem> = emptyList())

/** The answer of song.getDetails. */
@Serializable
data class RawSongDetails(val songs: List<RawSongItem> = emptyList())

/** The answer of song.generateAuthToken: the media URL and what it holds ("mp4" or "flac", and its bitrate). */
@Serializable
data class RawAuthToken(
    @SerialName("auth_url")
    val authUrl: String = "",
    val type: String = "",
    val bitrate: String = "",
)
