package com.music.bitchord.data.model

/**
 * One playable track: a YouTube Music song or video, a track from another source, a download or a
 * file on the device. The first four fields come from every listing; the rest are filled where the
 * source knows them.
 */
data class Song(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String?,
    val durationText: String? = null,
    val albumName: String? = null,
    val isExplicit: Boolean = false,
    val isVideo: Boolean = false,
    /** The id of this entry inside one playlist, needed to remove it from that playlist. */
    val setVideoId: String? = null,
    /** A file or content URI when the track plays from the device. */
    val localUri: String? = null,
    /** The container / codec a download was saved in. */
    val downloadFormat: String? = null,
    /** The radio this track was queued from, carried on to tracks queued after it. */
    val radioName: String? = null,
    /** True when this item replaced a music video with its official audio version. */
    val convertedFromVideo: Boolean = false,
    /** The quality another source reports for this track, e.g. "LOSSLESS". */
    val sourceQuality: String? = null,
)

/**
 * Whether [other] is the same track as this one: the same video id, or the same device file (several
 * ids can point at one downloaded file).
 */
fun Song.isSameTrackAs(other: Song?): Boolean =
    other != null && (videoId == other.videoId || (localUri != null && localUri == other.localUri))
