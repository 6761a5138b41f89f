/*
 * Collects view-model and download state into one sheet whose rows depend on it. That state is the
 * like status, the song menu's album and artist ids, saved and active downloads, and the detail
 * stack with the owned playlists. Two local flags change the content: confirmDelete replaces the
 * action list with a confirmation, and picking opens the playlist picker as a second sheet.
 * Actions wrapped in then close the sheet after running, while like, dislike and add to playlist
 * leave it open. IconRow is the shared row layout under each action.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.*
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.R
import com.music.bitchord.data.model.*
import com.music.bitchord.download.DownloadState
import com.music.bitchord.download.Downloads
import com.music.bitchord.ui.MainViewModel
import kotlinx.coroutines.launch

/**
 * The actions of [song]: like / dislike (shown at once, rolled back by the view model when the
 * server refuses), play next, add to queue, start radio, add to a playlist, download or delete its
 * download, go to its album or artist, convert a video to its audio version, and remove it from the
 * owned playlist page it belongs to. The playback actions go to the callbacks; [onDismiss] closes
 * the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SongActionsSheet(
    viewModel: MainViewModel,
    song: Song,
    onDismiss: () -> Unit,
    onPlayNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    onStartRadio: (Song) -> Unit,
    onSwitchAudioVersion: (Song) -> Unit,
) {
    val context = LocalContext.current
    // The deletion runs in this composition-bound scope, so leaving composition cancels it.
    val scope = rememberCoroutineScope()
    val likes by viewModel.likeStatuses.collectAsStateWithLifecycle()
    val menu by viewModel.songMenu.collectAsStateWithLifecycle()
    val saved by Downloads.saved.collectAsStateWithLifecycle()
    val active by Downloads.active.collectAsStateWithLifecycle()
    val stack by viewModel.detailStack.collectAsStateWithLifecycle()
    val owned by viewModel.ownedPlaylists.collectAsStateWithLifecycle()
    var picking by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Keyed on videoId, so the menu data is requested again only when the song changes.
    LaunchedEffect(song.videoId) { viewModel.openSongMenu(song.videoId) }
    DisposableEffect(song) { SongDownloadDisposer(song) }
    // A song with no recorded status counts as INDIFFERENT.
    val like = likes[song.videoId] ?: LikeStatus.INDIFFERENT
    // The top page of the detail stack is kept only when three things hold: it is owned, the song
    // has a setVideoId, and the page's loaded songs contain that setVideoId. For example, a page
    // still loading is not Success, so the result is null and the remove row is hidden.
    val ownPage = stack.lastOrNull()?.takeIf { page ->
        owned[page.browseId] == true && song.setVideoId != null &&
            (page.songs as? UiState.Success)?.data?.any { it.setVideoId == song.setVideoId } == true
    }
    // The then helper wraps an action into a lambda that runs it and then closes the sheet.
    val then = { action: () -> Unit -> { action(); onDismiss() } }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding()) {
            ArtworkRow(artworkAt(song, 144), song.title, song.artist, null)
            // The confirmation page replaces the action list; return@Column skips composing the
            // rest.
            if (confirmDelete) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { confirmDelete = false }, content = SongActionsSheetSlots.backIcon)
                    Text(stringResource(R.string.delete_download), style = MaterialTheme.typography.titleMedium)
                }
                Text(stringResource(R.string.delete_download_confirmation, song.title), Modifier.padding(horizontal = PAGE_GUTTER))
                // onDismiss runs only after deleteSongDownload returns, inside the coroutine.
                Button(
                    onClick = { scope.launch { deleteSongDownload(context, song); onDismiss() } },
                    modifier = Modifier.padding(PAGE_GUTTER),
                    content = SongActionsSheetSlots.deleteLabel,
                )
                return@Column
            }
            // Each toggle sends INDIFFERENT when its own state is active, else its rating. For
            // example, tapping Like on a disliked song sends LIKE. The sheet stays open and the
            // icons follow the likes state.
            val liked = like == LikeStatus.LIKE
            val disliked = like == LikeStatus.DISLIKE
            Action(if (liked) Icons.Rounded.ThumbUp else Icons.Rounded.ThumbUpOffAlt, if (liked) R.string.remove_from_liked else R.string.like) {
                viewModel.rate(song.videoId, if (liked) LikeStatus.INDIFFERENT else LikeStatus.LIKE)
            }
            Action(if (disliked) Icons.Rounded.ThumbDown else Icons.Rounded.ThumbDownOffAlt, if (disliked) R.string.undo_dislike else R.string.dislike) {
                viewModel.rate(song.videoId, if (disliked) LikeStatus.INDIFFERENT else LikeStatus.DISLIKE)
            }
            Action(Icons.AutoMirrored.Rounded.PlaylistPlay, R.string.play_next, then { onPlayNext(song) })
            Action(Icons.AutoMirrored.Rounded.QueueMusic, R.string.add_to_queue, then { onAddToQueue(song) })
            Action(Icons.Rounded.Radio, R.string.start_radio, then { onStartRadio(song) })
            // The flag only opens the picker; this sheet closes when the picker is dismissed.
            Action(Icons.AutoMirrored.Rounded.PlaylistAdd, R.string.add_to_playlist) { picking = true }
            // The active download state is checked first. With no active entry, or a failed one, a
            // saved song offers Delete; otherwise it offers Download and shows any failure
            // message. Any other active state shows a disabled Downloading row.
            when (val state = active[song.videoId]) {
                null, is DownloadState.Failed -> if (song.videoId in saved) {
                    Action(Icons.Rounded.Delete, R.string.delete_download) { confirmDelete = true }
                } else {
                    Action(Icons.Rounded.Download, R.string.download, then { Downloads.enqueue(context, song) })
                    if (state is DownloadState.Failed) Text(state.message, Modifier.padding(horizontal = PAGE_GUTTER), color = MaterialTheme.colorScheme.error)
                }
                else -> Action(Icons.Rounded.Download, R.string.downloading, null)
            }
            // The album row appears only when the menu carries an album id; a missing album name
            // becomes an empty string.
            menu?.albumBrowseId?.let { id ->
                Action(Icons.Rounded.Album, R.string.open_album, then { viewModel.openPage(id, song.albumName.orEmpty(), song.artist, song.thumbnailUrl, BrowseType.ALBUM) })
            }
            menu?.artistBrowseId?.let { id ->
                Action(Icons.Rounded.Person, R.string.open_artist, then { viewModel.openPage(id, song.artist, "", null, BrowseType.ARTIST) })
            }
            // The convert row is offered only for videos.
            if (song.isVideo) Action(Icons.Rounded.MusicNote, R.string.convert_to_audio, then { onSwitchAudioVersion(song) })
            ownPage?.let { page ->
                Action(Icons.Rounded.PlaylistRemove, R.string.remove_from_playlist, then { viewModel.removeFromPlaylist(page.browseId, song) })
            }
        }
    }
    // The picker is composed outside the ModalBottomSheet, as its own sheet. Dismissing it clears
    // the picking flag and closes this sheet too.
    if (picking) PlaylistPickerSheet(viewModel, song) { picking = false; onDismiss() }
}

/** One action row of the sheet; a null [onClick] shows it disabled. */
@Composable
private fun Action(icon: ImageVector, label: Int, onClick: (() -> Unit)?) = IconRow(icon, stringResource(label), onClick)

/** A row of [icon] and [text], with [trailing] at its end; a null [onClick] disables it. */
@Composable
internal fun IconRow(icon: ImageVector, text: String, onClick: (() -> Unit)?, trailing: (@Composable () -> Unit)? = null) {
    // The click is enabled only for a non-null onClick. Rows are at least 52dp tall.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(onClick != null) { onClick?.invoke() }.padding(start = PAGE_GUTTER, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon carries no description.
        Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // The weight lets the label take the remaining width and ellipsize, so trailing content
        // keeps its size.
        Text(text, Modifier.weight(1f).padding(horizontal = 16.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        trailing?.invoke()
    }
}
