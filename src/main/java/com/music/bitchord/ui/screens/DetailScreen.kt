/*
 * Shows one page of the view model's detail stack as a single scrolling column under a frosted top
 * bar. It reads the page's song state and branches on it. An artist page gets a row of four-song
 * columns and its shelves. Other pages get song rows and, for a playlist the user owns, suggested
 * songs they can add. Rename and delete dialogs are held in local state and act on a UserPlaylist
 * built from the page. Header, song rows, shelf cards and dialogs all draw in colours taken from
 * the page's artwork.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.music.bitchord.R
import com.music.bitchord.data.model.*
import com.music.bitchord.download.Downloads
import com.music.bitchord.download.SavedCollection
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.*
import com.music.bitchord.ui.theme.ArtworkPalette
import com.music.bitchord.ui.theme.rememberArtworkPalette

/**
 * A page of the view model's detail stack (album, playlist, artist, local or downloaded collection):
 * header with play and save, songs (numbered on an album), an artist's top songs and shelves, and
 * for an owned playlist rename, delete and suggestions to add. [currentSong] / [isPlaying] mark the
 * playing row; [onPlaySongs] gets the page's full list and the row's index in it.
 */
@Composable
fun DetailScreen(
    viewModel: MainViewModel,
    page: DetailPage,
    currentSong: Song?,
    isPlaying: Boolean,
    onBack: () -> Unit,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onSongActions: (Song) -> Unit,
    onSongSwipe: (Song) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The palette is keyed by the artwork link, so every part of the page shares the same colours.
    val palette = rememberArtworkPalette(page.thumbnailUrl)
    val owned by viewModel.ownedPlaylists.collectAsStateWithLifecycle()
    // A playlist missing from the ownership map counts as not owned until its check reports true.
    val isOwned = owned[page.browseId] == true
    // Only ids starting with "VL" are checked, and again each time the page's id changes.
    LaunchedEffect(page.browseId) { if (page.browseId.startsWith("VL")) viewModel.checkPlaylistOwnership(page.browseId) }
    // Null means the rename dialog is closed; otherwise it holds the name being edited.
    var renaming by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf(false) }
    // Empty while the songs load or after an error, so the play and download buttons stay hidden
    // then.
    val songs = (page.songs as? UiState.Success)?.data.orEmpty()
    // Maps each video id to its 1-based place. A repeated id keeps its last place: [a, b, a] gives
    // a → 3 and b → 2.
    val trackNumbers = remember(songs) { songs.withIndex().associate { it.value.videoId to it.index + 1 } }
    // The playlist id is the browse id without the "VL" prefix, as the rename and delete calls
    // receive it.
    val playlist = UserPlaylist(page.browseId.removePrefix("VL"), page.title, page.subtitle, page.thumbnailUrl)
    // A card with a video plays as a one-song list, a card with only a browse id opens its page,
    // and a card with neither does nothing.
    val openItem: (ShelfItem) -> Unit = { item ->
        if (item.videoId != null) onPlaySongs(listOf(item.asSong()), 0)
        else item.browseId?.let { viewModel.openPage(it, item.title, item.subtitle, item.thumbnailUrl) }
    }

    Column(modifier.fillMaxSize().background(palette.background)) {
        FrostedTopBar(title = page.title, onBack = onBack) {
            // Rename and delete appear only for an owned playlist.
            if (isOwned) {
                IconButton(onClick = { renaming = page.title }) { Icon(Icons.Rounded.Edit, stringResource(R.string.rename_playlist)) }
                IconButton(onClick = { deleting = true }) { Icon(Icons.Rounded.Delete, stringResource(R.string.delete_playlist)) }
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 140.dp)) {
            // The header comes first whatever the song state is.
            item { DetailHeader(page, palette, songs, { onPlaySongs(songs, 0) }) { viewModel.toggleSaved(page.browseId) } }
            when (val state = page.songs) {
                is UiState.Loading -> detailSkeletonItems(page.type == BrowseType.ARTIST)
                is UiState.Error -> item { MessageState(state.message) }
                is UiState.Success -> if (page.type == BrowseType.ARTIST) {
                    item { SectionHeading(stringResource(R.string.top_songs), palette) }
                    item {
                        // Songs are grouped into columns of four: 10 songs give columns of 4, 4
                        // and 2.
                        val chunks = remember(songs) { songs.chunked(4) }
                        // A tap plays the list handed back with the tapped song; indexOf starts a
                        // repeated song at its first copy.
                        val content = CompactSongsContent(chunks, palette, { song, top -> onPlaySongs(top, top.indexOf(song)) }, songs, onSongActions, palette.accent)
                        LazyRow(contentPadding = PaddingValues(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            items(
                                chunks.size,
                                key = ItemKeyMapper({ chunk -> chunk.joinToString { it.videoId } }, chunks),
                                contentType = ItemContentTypeMapper(NullContentType, chunks),
                            ) { i -> content(this, i) }
                        }
                    }
                    // A long press acts only on cards that hold a video.
                    shelfItems(page.sections.map { HomeShelf(it.title, it.items) }, palette, openItem) { item ->
                        if (item.videoId != null) onSongActions(item.asSong())
                    }
                } else {
                    // Every song is passed with its index in the full list, none left out.
                    val matches = songs.withIndex().toList()
                    // Track numbers are shown only on an album page.
                    songRowItems(
                        matches, currentSong, page.type == BrowseType.ALBUM, page, onPlaySongs, songs, onSongActions, onSongSwipe,
                        trackNumbers, palette, palette.accent, isPlaying,
                    )
                    val suggested = page.suggestedSongs
                    // Suggestions appear only on an owned playlist that has some.
                    if (isOwned && suggested.isNotEmpty()) {
                        item { SectionHeading(stringResource(R.string.suggested), palette, Modifier.padding(top = 22.dp)) }
                        val content = SuggestedItemContent(
                            suggested, palette, { song, list -> onPlaySongs(list, list.indexOf(song)) }, suggested, onSongActions,
                            { viewModel.addSuggested(page.browseId, it) }, palette.accent,
                        )
                        items(
                            suggested.size,
                            key = SuggestedItemKey({ i, song -> "suggested:$i:${song.videoId}" }, suggested),
                            contentType = SuggestedItemContentType(suggested),
                        ) { i -> content(this, i) }
                    }
                }
            }
        }
    }
    renaming?.let { name ->
        PlaylistDialog(R.string.rename_playlist, R.string.save, name.isNotBlank(), { viewModel.renameUserPlaylist(playlist, name.trim()) }, { renaming = null }) {
            OutlinedTextField(name, { renaming = it }, singleLine = true, label = { Text(stringResource(R.string.playlist_name)) })
        }
    }
    if (deleting) {
        // Confirming deletion removes the playlist built from this page.
        PlaylistDialog(R.string.delete_playlist, R.string.delete, true, { viewModel.removePlaylist(playlist) }, { deleting = false }) {
            Text(stringResource(R.string.delete_playlist_confirmation, page.title))
        }
    }
}

/** A dialog about the owned playlist: [onConfirm] then [onDismiss] on its [confirm] button. */
@Composable
private fun PlaylistDialog(title: Int, confirm: Int, enabled: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit, text: @Composable () -> Unit) {
    AlertDialog(
        onDismiss,
        { TextButton({ onConfirm(); onDismiss() }, enabled = enabled) { Text(stringResource(confirm)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(title)) },
        text = text,
    )
}

/** A shelf card that opens a song as a one-song list. */
private fun ShelfItem.asSong() = Song(videoId.orEmpty(), title, subtitle, thumbnailUrl)

/** Artwork (round for an artist), title, subtitle, audience, the play button, the save toggle and download all. */
@Composable
private fun DetailHeader(page: DetailPage, palette: ArtworkPalette, songs: List<Song>, onPlay: () -> Unit, onToggleSaved: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(PAGE_GUTTER), horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(
            page.thumbnailUrl?.artworkAt(720), page.title,
            Modifier.size(220.dp).clip(if (page.type == BrowseType.ARTIST) CircleShape else RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
        Text(page.title, Modifier.padding(top = 14.dp), color = palette.onBackground, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        // Monthly listeners are shown in place of subscribers when both exist.
        val audience = page.monthlyListenerCount?.let { stringResource(R.string.monthly_listeners, it) }
            ?: page.subscriberCountText?.let { stringResource(R.string.subscribers, it) }
        // A blank subtitle is dropped rather than leaving an empty line.
        listOfNotNull(page.subtitle.ifBlank { null }, audience).forEach { Text(it, color = palette.onBackgroundVariant, textAlign = TextAlign.Center) }
        FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)) {
            if (songs.isNotEmpty()) {
                Button(onPlay, colors = ButtonDefaults.buttonColors(containerColor = palette.accent), content = SearchScreenSlots.playButtonContent)
            }
            // The save toggle is shown only when the page carries library info.
            page.library?.let { library ->
                TextButton(onClick = onToggleSaved) {
                    Icon(if (library.saved) Icons.Rounded.Check else Icons.Rounded.Add, null, tint = palette.accent)
                    Text(stringResource(if (library.saved) R.string.remove_from_library else R.string.add_to_library), color = palette.accent)
                }
            }
            // An album or playlist downloads as one collection; pages of the device's own songs (local:, download:) do not.
            if (songs.isNotEmpty() && page.type != BrowseType.ARTIST && ':' !in page.browseId) {
                val context = LocalContext.current
                val saved by Downloads.saved.collectAsStateWithLifecycle()
                // Done only when every song's id is among the saved downloads; the button is
                // disabled then.
                val done = songs.all { it.videoId in saved }
                TextButton(onClick = {
                    val collection = SavedCollection(page.browseId, page.title, page.thumbnailUrl, songs.map { it.videoId })
                    songs.forEach { Downloads.enqueue(context, it, collection) }
                }, enabled = !done) {
                    Icon(Icons.Rounded.Download, null, tint = palette.accent)
                    Text(if (done) pluralStringResource(R.plurals.all_songs_downloaded, songs.size, songs.size) else stringResource(R.string.download_all), color = palette.accent)
                }
            }
        }
        // Long descriptions are cut at four lines.
        page.description?.let { Text(it, Modifier.padding(top = 12.dp), color = palette.onBackgroundVariant, maxLines = 4, style = MaterialTheme.typography.bodySmall) }
    }
}

/** A section's title in the page's colours. */
@Composable
internal fun SectionHeading(title: String, palette: ArtworkPalette, modifier: Modifier = Modifier) {
    Text(title, modifier.padding(start = PAGE_GUTTER, end = PAGE_GUTTER, bottom = 10.dp), color = palette.onBackground, style = MaterialTheme.typography.titleLarge)
}

/** A shelf card drawn in the page's colours. */
@Composable
internal fun SectionCard(item: ShelfItem, palette: ArtworkPalette, onClick: () -> Unit, onLongPress: (() -> Unit)?) {
    val scheme = MaterialTheme.colorScheme
    // Only these three colour roles are swapped for the page's colours, and the rest of the theme
    // is inherited for ShelfCard's content.
    MaterialTheme(scheme.copy(onBackground = palette.onBackground, onSurfaceVariant = palette.onBackgroundVariant, primary = palette.accent)) {
        ShelfCard(item, onClick, onLongPress)
    }
}

/** A song row in the page's colours, for a column of an artist's top songs. */
@Composable
internal fun CompactSongRow(song: Song, palette: ArtworkPalette, onClick: () -> Unit, onLongPress: () -> Unit, downloadedTint: Color) {
    // A transparent container lets the page's artwork background show through the row.
    SongRow(
        song, onClick, onLongClick = onLongPress, containerColor = Color.Transparent,
        secondaryColor = palette.onBackgroundVariant, downloadedTint = downloadedTint, accentColor = palette.accent,
    )
}

/** A suggested song with a "+" that adds it to the playlist. */
@Composable
internal fun SuggestedSongRow(song: Song, palette: ArtworkPalette, onClick: () -> Unit, onLongPress: () -> Unit, onAdd: () -> Unit, downloadedTint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The song takes the remaining width so the add button keeps its own size.
        Column(Modifier.weight(1f)) { CompactSongRow(song, palette, onClick, onLongPress, downloadedTint) }
        IconButton(onClick = onAdd, Modifier.padding(end = 8.dp)) { Icon(Icons.Rounded.Add, stringResource(R.string.add_to_playlist), tint = palette.accent) }
    }
}
