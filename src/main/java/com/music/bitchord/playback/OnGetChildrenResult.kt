/*
 * Answers a media-library browse request by turning a node id into one page of MediaItem children.
 * Fixed ids give static folder lists. The two home folders read cached song lists and fall back to
 * a login prompt. Ids prefixed playlist: or browse: load songs remotely under a timeout. Every
 * song list from downloads, local music, playlists or browse pages is written into songCache by
 * videoId, which is what lets a bare song id resolve in the last branch; home folders also return
 * fresh grid-style extras in place of the caller's params.
 */
package com.music.bitchord.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.google.common.collect.ImmutableList
import com.music.bitchord.data.LocalMediaRepository
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.artworkAt
import com.music.bitchord.download.Downloads
import kotlinx.coroutines.withTimeoutOrNull

@OptIn(UnstableApi::class)
internal suspend fun PlaybackService.onGetChildrenResult(
    parentId: String,
    page: Int,
    pageSize: Int,
    params: MediaLibraryService.LibraryParams?
): LibraryResult<ImmutableList<MediaItem>> {
    // Only these two ids get the grid extras built below; every other id keeps the caller's
    // params.
    val isHomeScreen = parentId == "recents" || parentId == "quick_picks"
    
    // The full list is built first and paged afterwards, so remote loads run whichever page is
    // asked for; e.g. 25 items with pageSize 10 give pages 0 to 2, page 2 holds items 20 to 24,
    // and page 3 comes back empty. pageSize must be positive, since chunked throws otherwise.
    val items: List<MediaItem> = when (parentId) {
        "root" -> listOf(
            createFolderItem("recents", "Recents", folderType = MediaMetadata.FOLDER_TYPE_ALBUMS, isPlayable = true),
            createFolderItem("quick_picks", "Quick Picks", folderType = MediaMetadata.FOLDER_TYPE_ALBUMS, isPlayable = true),
            createFolderItem("playlists", "Playlists", folderType = MediaMetadata.FOLDER_TYPE_PLAYLISTS),
            createFolderItem("more", "More", folderType = MediaMetadata.FOLDER_TYPE_MIXED),
        )
        "recents" -> {
            // An empty cache falls back by login state: a signed-in user gets an empty folder,
            // while a signed-out one gets a single login prompt.
            cachedRecentsSongs().takeIf { it.isNotEmpty() }?.map { song ->
                withGridStyle(song.toMediaItem())
            } ?: if (Innertube.cookie != null)
                emptyList()
            else
                listOf(withGridStyle(createLoginPromptItem()))
        }
        "quick_picks" -> {
            cachedQuickPicksSongs().takeIf { it.isNotEmpty() }?.map { song ->
                withGridStyle(song.toMediaItem())
            } ?: run {
                // This second fallback flattens every shelf of the cached home feed and drops
                // entries toMediaItemOrNull cannot convert; if nothing is left, the login prompt
                // shows only when no cookie is set.
                cachedHomeFeed()?.shelves?.flatMap { it.items }?.mapNotNull { item ->
                    item.toMediaItemOrNull()
                }?.takeIf { it.isNotEmpty() }?.map { withGridStyle(it) }
                    ?: if (Innertube.cookie == null) listOf(withGridStyle(createLoginPromptItem())) else emptyList()
            }
        }
        "playlists" -> {
            // withTimeoutOrNull yields null after 3000 ms; both that and a thrown exception turn
            // into an empty folder rather than an error result.
            val playlists = try {
                withTimeoutOrNull(3000) { loadPlaylistShelfItems() } ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            playlists.map { item ->
                val browseId = item.browseId ?: "VL${item.videoId}"
                val mediaId = if (browseId.startsWith("VL")) "playlist:${browseId.removePrefix("VL")}" else "browse:$browseId"
                MediaItem.Builder()
                    .setMediaId(mediaId)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(item.title)
                            .setSubtitle(item.subtitle)
                            .setArtworkUri(item.thumbnailUrl?.artworkAt(544)?.let { Uri.parse(it) })
                            .setIsBrowsable(true)
                            .setIsPlayable(true)
                            .setFolderType(MediaMetadata.FOLDER_TYPE_PLAYLISTS)
                            .build()
                    )
                    .build()
            }
        }
        "more" -> listOf(
            createFolderItem("liked", "Liked Music", folderType = MediaMetadata.FOLDER_TYPE_PLAYLISTS),
            createFolderItem("downloads", "Downloads", folderType = MediaMetadata.FOLDER_TYPE_MIXED),
            createFolderItem("local_music", "Local Music", folderType = MediaMetadata.FOLDER_TYPE_MIXED),
        )
        "liked" -> {
            // Unlike the home folders, a signed-out user and an empty liked cache both get the
            // login prompt, and no grid style is applied.
            if (Innertube.cookie == null)
                listOf(createLoginPromptItem())
            else {
                val liked = cachedLikedSongs()
                if (liked.isNotEmpty()) liked.map { it.toMediaItem() } else listOf(createLoginPromptItem())
            }
        }
        "downloads" -> Downloads.getDownloadedSongs(this).also { songs ->
            songs.forEach { songCache[it.videoId] = it }
        }.map { it.toMediaItem() }
        "local_music" -> LocalMediaRepository.getLocalMusic(this).also { songs ->
            songs.forEach { songCache[it.videoId] = it }
        }.map { it.toMediaItem() }
        else -> {
            when {
                // Same timeout-to-empty handling as the playlists folder, but with a 2500 ms
                // limit; loaded songs are cached so their ids resolve later.
                parentId.startsWith("playlist:") -> {
                    val playlistId = parentId.removePrefix("playlist:")
                    (try {
                        withTimeoutOrNull(2500) { loadPlaylistSongs(playlistId) } ?: emptyList()
                    } catch (e: Exception) {
                        emptyList()
                    })
                        .also { songs -> songs.forEach { songCache[it.videoId] = it } }
                        .map { it.toMediaItem() }
                }
                parentId.startsWith("browse:") -> {
                    val browseId = parentId.removePrefix("browse:")
                    (try {
                        withTimeoutOrNull(2500) { loadBrowseSongs(browseId) } ?: emptyList()
                    } catch (e: Exception) {
                        emptyList()
                    })
                        .also { songs -> songs.forEach { songCache[it.videoId] = it } }
                        .map { it.toMediaItem() }
                }
                else -> {
                    // Any other id is taken as a song's videoId and yields that one song if an
                    // earlier listing cached it, otherwise an empty list.
                    val song = songCache[parentId]
                    if (song != null) listOf(song.toMediaItem()) else emptyList()
                }
            }
        }
    }
    
    val newParams = if (isHomeScreen) {
        MediaLibraryService.LibraryParams.Builder().setExtras(Bundle().apply {
            // Grid style hint under every content-style key variant
            putInt("android.media.browse.extra.CONTENT_STYLE_BROWSABLE_HINT", 4)
            putInt("android.media.browse.extra.CONTENT_STYLE_PLAYABLE_HINT", 4)
            putInt("androidx.media.contentstyle.CONTENT_STYLE_BROWSABLE_HINT", 4)
            putInt("androidx.media.contentstyle.CONTENT_STYLE_PLAYABLE_HINT", 4)
            
            putInt("androidx.media.utils.CONTENT_STYLE_BROWSABLE_HINT", 4)
            putInt("androidx.media.utils.CONTENT_STYLE_PLAYABLE_HINT", 4)
            
            putInt("android.media.extras.CONTENT_STYLE_BROWSABLE_HINT", 4)
            putInt("android.media.extras.CONTENT_STYLE_PLAYABLE_HINT", 4)
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 4)
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 4)
            
            putBoolean("android.media.browse.extra.CONTENT_STYLE_SUPPORTED", true)
            putBoolean("androidx.media.contentstyle.CONTENT_STYLE_SUPPORTED", true)
        }).build()
    } else {
        // Non-home folders pass the caller's params through unchanged, which may be null.
        params
    }
    
    // Only the asked page goes back: Media3 refuses a result longer than pageSize.
    return LibraryResult.ofItemList(ImmutableList.copyOf(items.chunked(pageSize).getOrElse(page) { emptyList() }), newParams)
}
