package com.music.bitchord.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.artworkAt
import com.music.bitchord.data.sources.TrackMatcher

// Extras keys under which a queue item carries the Song fields MediaMetadata has no slot for.
private const val KEY_THUMBNAIL = "song.thumbnailUrl"
/**
 * Every key is written by toMediaItem and read back by toSong, so a key added to one must be added
 * to the other.
 */
private const val KEY_DURATION_TEXT = "song.durationText"
private const val KEY_EXPLICIT = "song.isExplicit"
private const val KEY_VIDEO = "song.isVideo"
private const val KEY_SET_VIDEO_ID = "song.setVideoId"
private const val KEY_LOCAL_URI = "song.localUri"
private const val KEY_DOWNLOAD_FORMAT = "song.downloadFormat"
private const val KEY_RADIO_NAME = "song.radioName"
private const val KEY_CONVERTED = "song.convertedFromVideo"
private const val KEY_SOURCE_QUALITY = "song.sourceQuality"
private const val KEY_FROM_AUTOPLAY = "queue.fromAutoplay"

/** Session commands a controller sends around a batch of radio queue edits. */
internal const val ACTION_BEGIN_RADIO = "com.music.bitchord.BEGIN_RADIO"
internal const val ACTION_COMMIT_RADIO = "com.music.bitchord.COMMIT_RADIO"

/** The scheme of [playbackUri]. */
internal const val PLAYBACK_SCHEME = "bitchord"

/**
 * The URI the player opens for [song]: bitchord://track/VIDEO_ID, with the track's title, artist,
 * length in seconds, album, explicit and video flags as the query parameters title, artist, seconds,
 * album, explicit and video, which another source is matched against. The service's resolving data
 * source turns it into the stream chosen when the bytes are first read.
 */
internal fun playbackUri(song: Song): Uri = Uri.Builder()
    .scheme(PLAYBACK_SCHEME)
    .authority("track")
    .appendPath(song.videoId)
    .appendQueryParameter("title", song.title)
    .appendQueryParameter("artist", song.artist)
    .apply {
        // When the duration text does not parse, seconds is left out rather than sent as zero.
        TrackMatcher.secondsOf(song.durationText)?.let { appendQueryParameter("seconds", it.toString()) }
        song.albumName?.let { appendQueryParameter("album", it) }
    }
    .appendQueryParameter("explicit", song.isExplicit.toString())
    .appendQueryParameter("video", song.isVideo.toString())
    .build()

/**
 * This song as a queue item: the media id is the video id, the cache key too, and every field of
 * the song travels in the metadata so [toSong] gives it back. [fromAutoplay] marks items queued by
 * autoplay or a radio, which [autoplaySectionStart] keeps after manually queued ones.
 */
fun Song.toMediaItem(fromAutoplay: Boolean = false): MediaItem {
    val extras = Bundle().apply {
        putString(KEY_THUMBNAIL, thumbnailUrl)
        putString(KEY_DURATION_TEXT, durationText)
        putBoolean(KEY_EXPLICIT, isExplicit)
        putBoolean(KEY_VIDEO, isVideo)
        putString(KEY_SET_VIDEO_ID, setVideoId)
        putString(KEY_LOCAL_URI, localUri)
        putString(KEY_DOWNLOAD_FORMAT, downloadFormat)
        putString(KEY_RADIO_NAME, radioName)
        putBoolean(KEY_CONVERTED, convertedFromVideo)
        putString(KEY_SOURCE_QUALITY, sourceQuality)
        putBoolean(KEY_FROM_AUTOPLAY, fromAutoplay)
    }
    // A local URI plays as it is, and anything else goes through the app URI. The cache key is the
    // video id either way, so the track's cached bytes are found again whatever stream it resolves
    // to.
    return MediaItem.Builder()
        .setMediaId(videoId)
        .setUri(localUri?.let(Uri::parse) ?: playbackUri(this))
        .setCustomCacheKey(videoId)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(albumName)
                .setArtworkUri(artworkAt(this, 544)?.let(Uri::parse))
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .setMediaType(if (isVideo) MediaMetadata.MEDIA_TYPE_VIDEO else MediaMetadata.MEDIA_TYPE_MUSIC)
                .setExtras(extras)
                .build(),
        )
        .build()
}

/** The song a queue item was made from by [toMediaItem]. */
fun MediaItem.toSong(): Song {
    val meta = mediaMetadata
    // For an item without extras, the Boolean fields read as false and the String fields as null.
    val extras = meta.extras ?: Bundle.EMPTY
    return Song(
        videoId = mediaId,
        title = meta.title?.toString().orEmpty(),
        artist = meta.artist?.toString().orEmpty(),
        thumbnailUrl = extras.getString(KEY_THUMBNAIL) ?: meta.artworkUri?.toString(),
        durationText = extras.getString(KEY_DURATION_TEXT),
        albumName = meta.albumTitle?.toString(),
        isExplicit = extras.getBoolean(KEY_EXPLICIT),
        isVideo = extras.getBoolean(KEY_VIDEO),
        setVideoId = extras.getString(KEY_SET_VIDEO_ID),
        localUri = extras.getString(KEY_LOCAL_URI),
        downloadFormat = extras.getString(KEY_DOWNLOAD_FORMAT),
        radioName = extras.getString(KEY_RADIO_NAME),
        convertedFromVideo = extras.getBoolean(KEY_CONVERTED),
        sourceQuality = extras.getString(KEY_SOURCE_QUALITY),
    )
}

/** A song card of a shelf as a queue item; albums, playlists and artists give null. */
fun ShelfItem.toMediaItemOrNull(): MediaItem? =
    videoId?.let { Song(it, title, subtitle, thumbnailUrl).toMediaItem() }

/** Whether autoplay or a radio queued this item. */
fun MediaItem.getFromAutoplay(): Boolean = mediaMetadata.extras?.getBoolean(KEY_FROM_AUTOPLAY) == true

/** This item marked as queued by autoplay. */
internal fun MediaItem.markedFromAutoplay(): MediaItem = toSong().toMediaItem(fromAutoplay = true)

/**
 * Where the autoplay section of the queue starts: the first autoplay item after the current one,
 * or the end of the queue when there is none.
 */
fun Player.autoplaySectionStart(): Int {
    // coerceAtLeast keeps a negative index from starting the search before the queue. Example:
    // current at 3 of 10, with items 6 to 9 from autoplay, gives 6. With none it gives 10.
    val from = (currentMediaItemIndex + 1).coerceAtLeast(0)
    return (from until mediaItemCount).firstOrNull { getMediaItemAt(it).getFromAutoplay() } ?: mediaItemCount
}

/** Replaces the queue with [songs] and starts playing the one at [startIndex] from its beginning. */
fun Player.playSongs(songs: List<Song>, startIndex: Int) {
    // A start position of 0 starts the chosen song from its beginning, not from any position it
    // was left at.
    setMediaItems(songs.map { it.toMediaItem() }, startIndex, 0L)
    prepare()
    play()
}

/** Tells the service that radio queue edits follow, so autoplay does not react to the half-built queue. */
fun MediaController.beginRadioQueue() {
    // While the radio is open, the service does not append autoplay suggestions.
    sendCustomCommand(SessionCommand(ACTION_BEGIN_RADIO, Bundle.EMPTY), Bundle.EMPTY)
}

/** Ends the radio queue edits: everything after the current item becomes the autoplay section. */
fun MediaController.commitRadioQueue() {
    sendCustomCommand(SessionCommand(ACTION_COMMIT_RADIO, Bundle.EMPTY), Bundle.EMPTY)
}

/**
 * Up to [count] songs of the radio that follows [startSong], leaving out anything in
 * [exclude] and the start song itself; each carries the start song's radio name.
 */
suspend fun loadAutoplayTracks(exclude: List<Song>, startSong: Song, count: Int): Result<List<Song>> =
    YtMusicRepository.radio(startSong.videoId).map { radio ->
        val queued = exclude.mapTo(HashSet()) { it.videoId } + startSong.videoId
        // The set holds ids, so songs are left out by id. distinctBy drops repeats within the
        // radio before take, so count counts distinct songs.
        radio.filter { it.videoId !in queued }
            .distinctBy { it.videoId }
            .take(count)
            .map { it.copy(radioName = startSong.radioName) }
    }
