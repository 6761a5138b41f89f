/*
 * Runs a two-page bottom sheet switched by one local flag. The pick page lists the view model's
 * playlists and adds the song to the one tapped. The create page takes a name and asks the view
 * model for a new private playlist with that song, or with none. Playlists are requested when the
 * sheet enters composition and observed as lifecycle-aware state. Both completing actions call
 * onDismiss after the view model call. ArtworkRow is the shared row layout that the playlist rows
 * use.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.music.bitchord.R
import com.music.bitchord.data.model.*
import com.music.bitchord.ui.MainViewModel

/**
 * A sheet that adds [song] to one of the listener's playlists or to a new one; with no song it
 * opens on the new-playlist page and creates an empty playlist. [onDismiss] closes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistPickerSheet(viewModel: MainViewModel, song: Song?, onDismiss: () -> Unit) {
    // The list and the loading flag are collected separately, so the empty message can wait until
    // a load has finished.
    val playlists by viewModel.playlists.collectAsStateWithLifecycle()
    val loading by viewModel.playlistsLoading.collectAsStateWithLifecycle()
    // These are remembered with no keys: the page and the typed name survive recomposition but
    // start over each time the sheet enters composition. Without a song the sheet opens on the
    // create page.
    var creating by remember { mutableStateOf(song == null) }
    var name by remember { mutableStateOf("") }
    // Keyed on the view model, so the load runs once each time the sheet appears, not on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.loadPlaylists() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // From the create page with a song, back returns to the list. From the list, or from
            // the create page when there is no song, back closes the sheet, so a song-less sheet
            // never shows the list.
            IconButton(
                onClick = { if (creating && song != null) creating = false else onDismiss() },
                content = if (creating) PlaylistPickerSheetSlots.createBackIcon
                else PlaylistPickerSheetSlots.pickBackIcon,
            )
            Text(stringResource(if (creating) R.string.new_playlist else R.string.add_to_playlist), style = MaterialTheme.typography.titleMedium)
        }
        Column(Modifier.padding(horizontal = PAGE_GUTTER)) {
            if (creating) {
                // The raw text is kept as typed and trimmed only at save.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = PlaylistPickerSheetSlots.playlistNameLabel,
                    singleLine = true,
                )
                // Save is enabled only when the name has a non-blank character. The name is
                // trimmed before it is passed on, so "  Mix " creates "Mix". A null song yields an
                // empty playlist.
                Button(
                    onClick = { viewModel.newPlaylist(name.trim(), PlaylistPrivacy.PRIVATE, song); onDismiss() },
                    modifier = Modifier.padding(vertical = 12.dp),
                    enabled = name.isNotBlank(),
                    content = PlaylistPickerSheetSlots.saveNameLabel,
                )
            } else {
                Button(onClick = { creating = true }, content = PlaylistPickerSheetSlots.createPlaylistLabel)
                // The empty message waits until loading is false, so it does not flash while the
                // first fetch is in flight.
                if (playlists.isEmpty() && !loading) MessageState(stringResource(R.string.no_playlists_yet))
            }
        }
        // The list is composed only on the pick page and only when there is a song to add.
        if (!creating && song != null) {
            LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                // Rows are addressed by index. Each key is the playlist's playlistId, so a row
                // keeps its state when the list changes. LazyColumn keys must be unique, so two
                // playlists with the same id would throw. Every row shares the null content type.
                // A tap adds the song to that playlist and then closes the sheet.
                items(
                    playlists.size,
                    key = PlaylistPickerItemsKey({ (it as UserPlaylist).playlistId }, playlists),
                    contentType = PlaylistPickerItemsContentType(PlaylistPickerItemsNullContentType, playlists),
                    itemContent = playlistPickerItemsContent(playlists) { viewModel.addSongToPlaylist(it, song); onDismiss() },
                )
            }
        }
    }
}

/** One of the listener's playlists: artwork, title and subtitle. */
@Composable
fun PlaylistRow(playlist: UserPlaylist, onClick: () -> Unit) = ArtworkRow(playlist.thumbnailUrl?.artworkAt(144), playlist.title, playlist.subtitle, onClick)

/** A row of a 48dp [image] in [shape], [title] and [subtitle], with [trailing] at its end. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ArtworkRow(
    image: String?,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(6.dp),
    onLongClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // combinedClickable's enabled flag is false when onClick is null, which also turns off
    // onLongClick. The padding comes after the click modifier, so the gutters are tappable too.
    Row(
        modifier.fillMaxWidth().combinedClickable(onClick != null, onClick = { onClick?.invoke() }, onLongClick = onLongClick)
            .padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null image, or while it loads, the surfaceVariant fill stays visible as the
        // placeholder.
        AsyncImage(image, null, Modifier.size(48.dp).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant))
        // The weight lets the text take only the leftover width, so trailing content keeps its
        // size and the text ellipsizes.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle is left out entirely, so the title alone is centred vertically
            // beside the image.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        trailing?.invoke()
    }
}
