/*
 * Builds the media item that a library browser asks for by media ID. Fixed IDs map to the root
 * item or to named folders built by the service, and any "msg:" ID becomes the login prompt. A
 * cached song is converted and returned. Playlist and browse IDs get a generic browsable
 * placeholder. Anything else is treated as a song video ID with placeholder metadata.
 */
package com.music.bitchord.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import com.music.bitchord.R
import com.music.bitchord.data.model.Song

internal fun libraryItem(
    mediaId: String,
    service: PlaybackService,
): LibraryResult<MediaItem> {
    val item = when (mediaId) {
        "root" -> MediaItem.Builder()
            .setMediaId("root")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(service.getString(R.string.app_name))
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setFolderType(MediaMetadata.FOLDER_TYPE_MIXED)
                    .build(),
            )
            .build()

        "playlists" -> service.createFolderItem("playlists", "Playlists", folderType = MediaMetadata.FOLDER_TYPE_PLAYLISTS)

        "quick_picks" -> service.createFolderItem(
            "quick_picks", "Quick Picks", folderType = MediaMetadata.FOLDER_TYPE_ALBUMS, isPlayable = true,
        )

        "liked" -> service.createFolderItem("liked", "Liked Music", folderType = MediaMetadata.FOLDER_TYPE_PLAYLISTS)

        "recents" -> service.createFolderItem("recents", "Recents", folderType = MediaMetadata.FOLDER_TYPE_ALBUMS, isPlayable = true)

        "downloads" -> service.createFolderItem("downloads", "Downloads")

        "local_music" -> service.createFolderItem("local_music", "Local Music")

        "more" -> service.createFolderItem("more", "More", folderType = MediaMetadata.FOLDER_TYPE_MIXED)

        "msg:login_required" -> service.createLoginPromptItem()

        // Individual songs by media ID — check song cache first
        else -> {
            if (mediaId.startsWith("msg:")) {
                service.createLoginPromptItem()
            } else {
                // The cache lookup comes before the prefix checks, so a cached entry wins even for
                // an ID that starts with "playlist:" or "browse:".
                val song = service.songCache[mediaId]
                if (song != null) {
                    song.toMediaItem()
                } else if (mediaId.startsWith("playlist:") || mediaId.startsWith("browse:")) {
                    // This placeholder is titled "Playlist" and is both browsable and playable;
                    // its real title is not looked up here.
                    MediaItem.Builder()
                        .setMediaId(mediaId)
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle("Playlist")
                                .setIsBrowsable(true)
                                .setIsPlayable(true)
                                .setFolderType(MediaMetadata.FOLDER_TYPE_PLAYLISTS)
                                .build(),
                        )
                        .build()
                } else {
                    // Unknown IDs are assumed to be video IDs; for example "abc123" yields a song
                    // item titled "Track" by "Artist" with no thumbnail.
                    Song(videoId = mediaId, title = "Track", artist = "Artist", thumbnailUrl = null).toMediaItem()
                }
            }
        }
    }
    // Every branch produces an item, so this never returns an error result, and the params
    // argument is always null.
    return LibraryResult.ofItem(item, null)
}
