/*
 * Builds the Local music tab from downloads and device audio files. A LaunchedEffect rebuilds the
 * song and album lists whenever the storage permission, the saved downloads or the downloaded
 * collections change, and artists are regrouped from those songs. Tab, grid mode and sort are
 * saveable state; drill-down, selection and the sheet flag are plain remembered state. Selection
 * is two sets, song videoIds and album keys. While either set is non-empty, taps toggle items
 * instead of playing or opening them, and the top bar swaps to select-all, delete and cancel. The
 * private GridCard and ListRow draw every card and row through the internal wrappers at the end.
 */
package com.music.bitchord.ui.screens

import android.*
import android.os.*
import androidx.activity.compose.*
import androidx.activity.result.contract.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.shape.*
import androidx.compose.material.icons.*
import androidx.compose.material.icons.automirrored.rounded.*
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.text.style.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import coil3.compose.*
import com.music.bitchord.*
import com.music.bitchord.R
import com.music.bitchord.data.*
import com.music.bitchord.data.model.*
import com.music.bitchord.download.*
import com.music.bitchord.ui.*
import com.music.bitchord.ui.components.*
import kotlinx.coroutines.*

private val SORT_LABELS = listOf(R.string.sort_default, R.string.sort_title_ascending, R.string.sort_title_descending)

/**
 * Returns a new set and never mutates the receiver, so assigning the result to a mutableStateOf
 * triggers recomposition. For example, {"a"}.toggled("a") is {} and {"a"}.toggled("b") is {"a",
 * "b"}.
 */
private fun Set<String>.toggled(key: String) = if (key in this) this - key else this + key

/**
 * The Local music tab: the device's music files and the downloads as songs, albums and artists
 * (each as a grid or a list), with album / artist drill-down, selection and deletion of downloads,
 * and the download manager. [onPlaySongs] plays a list from an index, [onSongActions] opens a
 * song's actions, [onSongSwipe] queues it; [currentSong] is marked (as playing while [isPlaying]).
 */
@Composable
fun LocalMusicScreen(
    viewModel: MainViewModel,
    currentSong: Song?,
    isPlaying: Boolean,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onSongActions: (Song) -> Unit,
    onSongSwipe: (Song) -> Unit,
    contentPadding: PaddingValues,
) {
    val context = LocalContext.current
    val permission by viewModel.storagePermission.collectAsStateWithLifecycle()
    val saved by Downloads.saved.collectAsStateWithLifecycle()
    val collections by Downloads.collections.collectAsStateWithLifecycle()
    var songs by remember { mutableStateOf(emptyList<Song>()) }
    var albums by remember { mutableStateOf(emptyList<AlbumEntry>()) }
    // Re-runs on each change of any key, and a change cancels a run still in progress. songs and
    // albums are replaced only when a run reaches them.
    LaunchedEffect(permission, saved, collections) {
        val downloaded = Downloads.getDownloadedSongs(context)
        // Downloads come first. A device file is dropped when any download isSameTrackAs it, so a
        // downloaded track is not listed twice. This costs one comparison per download for each
        // file.
        val all = downloaded + LocalMediaRepository.getLocalMusic(context).filterNot { file -> downloaded.any { it.isSameTrackAs(file) } }
        songs = all
        // Downloaded collections first (a playlist when its songs come from several albums), then the albums the songs name.
        albums = Downloads.downloadedCollections(context).map { c ->
            val cover = c.thumbnailUrl ?: c.songs.firstNotNullOfOrNull { it.thumbnailUrl }
            // singleOrNull of the distinct artists gives a name only when every song shares one
            // artist. For example, [A, A] gives "A", while [A, B] or no songs gives "".
            val artist = c.songs.map { it.artist }.distinct().singleOrNull().orEmpty()
            // The playlist flag is set when the songs name more than one distinct album; songs
            // with no albumName are not counted. The album groups that follow use key
            // "album:<title>" and the first song's artist. sortedBy binds before +, so only those
            // groups are sorted by lowercase title, and the collections keep their own order in
            // front.
            AlbumEntry(c.title, artist, cover, c.songs.mapNotNull { it.albumName }.distinct().size > 1, c.songs, true, c.browseId)
        } + all.filter { it.albumName != null }.groupBy { it.albumName!! }.map { (title, list) ->
            AlbumEntry(title, list.first().artist, list.firstNotNullOfOrNull { it.thumbnailUrl }, false, list, false, "album:$title")
        }.sortedBy { it.title.lowercase() }
    }
    // Resolved here rather than inside remember, because stringResource is composable and
    // remember's calculation lambda is not.
    val unknownArtist = stringResource(R.string.unknown_artist)
    // Regrouped only when songs changes. Songs whose artist is blank are pooled under the
    // unknown-artist label.
    val artists = remember(songs) { songs.groupBy { it.artist.ifBlank { unknownArtist } }.entries.sortedWith(EntryKeyComparator()) }

    // The rememberSaveable values survive activity recreation. The plain remember values below do
    // not, so drill-down, selection and open menus reset when the activity is recreated.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var grid by rememberSaveable { mutableStateOf(false) }
    var sort by rememberSaveable { mutableStateOf(SongSort.DEFAULT) }
    var sortMenu by remember { mutableStateOf(false) }
    var drill by remember { mutableStateOf<Pair<String, List<Song>>?>(null) }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var selectedKeys by remember { mutableStateOf(emptySet<String>()) }
    var showDownloads by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition. DEFAULT keeps the load order, downloads first. Both title
    // sorts ignore case, so "abc" and "ABC" compare equal.
    val sorted = when (sort) {
        SongSort.DEFAULT -> songs
        SongSort.TITLE_ASC -> songs.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
        SongSort.TITLE_DESC -> songs.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.title })
    }
    // Selection mode lasts as long as either set holds an entry; clearing both sets ends it.
    val selecting = selectedIds.isNotEmpty() || selectedKeys.isNotEmpty()
    val clearSelection = {
        selectedIds = emptySet()
        selectedKeys = emptySet()
    }
    val toggle: (Song) -> Unit = { selectedIds = selectedIds.toggled(it.videoId) }
    // In selection mode a tap toggles list[i]; otherwise it plays the list starting at i.
    val onSongClick: (List<Song>, Int) -> Unit = { list, i -> if (selecting) toggle(list[i]) else onPlaySongs(list, i) }
    val onAlbumLongPress: (AlbumEntry) -> Unit = { selectedKeys = selectedKeys.toggled(it.key) }
    // In selection mode a tap toggles the album's key, like a long press; otherwise it drills into
    // the entry's title and songs.
    val onAlbumClick: (AlbumEntry) -> Unit = { if (selecting) onAlbumLongPress(it) else drill = it.title to it.songs }
    // An artist tap always drills in, even while selecting.
    val onArtistClick: (String, List<Song>) -> Unit = { name, list -> drill = name to list }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), viewModel::onStoragePermissionResult)
    // Enabled only while drilled in or selecting, so otherwise system back passes through. A
    // selection is cleared before the drill-down is left.
    BackHandler(drill != null || selecting) { if (selecting) clearSelection() else drill = null }

    Column(Modifier.fillMaxSize()) {
        // The bar gets an onBack only while drilled in, so no back arrow shows at the top level.
        FrostedTopBar(
            title = drill?.first ?: stringResource(R.string.local_music),
            onBack = drill?.let { { drill = null } },
        ) {
            if (selecting) {
                // Select-all on the Albums tab at the top level marks every album key. Otherwise
                // it marks every song shown: the drill-down list, the sorted songs on tab 0, or
                // all songs.
                IconButton(onClick = {
                    val shown = drill?.second ?: if (tab == 0) sorted else songs
                    if (tab == 1 && drill == null) selectedKeys = albums.map { it.key }.toSet() else selectedIds = shown.map { it.videoId }.toSet()
                }, content = LocalMusicScreenSlots.selectAllIcon)
                // The chosen items are captured before the selection is cleared, so the coroutine
                // works on that snapshot.
                TextButton(onClick = {
                    val chosenSongs = songs.filter { it.videoId in selectedIds }
                    val chosenAlbums = albums.filter { it.key in selectedKeys }
                    clearSelection()
                    scope.launch {
                        // Selected songs and every song of a chosen non-collection album go
                        // through the song-level delete together.
                        deleteSelectedDownloads(chosenSongs + chosenAlbums.filterNot { it.collection }.flatMap { it.songs }, context)
                        // Collection entries are deleted as whole collections. An entry whose key
                        // has no record id is skipped.
                        chosenAlbums.filter { it.collection }.forEach { entry -> Downloads.recordIdOf(entry.key)?.let { deleteCollectionDownloads(context, it) } }
                    }
                }, content = LocalMusicScreenSlots.deleteButtonContent)
                TextButton(onClick = clearSelection, content = LocalMusicScreenSlots.cancelButtonContent)
            } else {
                IconButton(onClick = { showDownloads = true }) { Icon(Icons.Rounded.Download, stringResource(R.string.downloads)) }
                Box {
                    IconButton(onClick = { sortMenu = true }) { Icon(Icons.AutoMirrored.Rounded.Sort, stringResource(R.string.sort_songs)) }
                    // Each entry's label is SORT_LABELS[ordinal], so the list needs one label per
                    // SongSort entry in the same order. An entry without a label throws
                    // IndexOutOfBoundsException.
                    DropdownMenu(sortMenu, { sortMenu = false }) {
                        SongSort.entries.forEach { s ->
                            DropdownMenuItem({ Text(stringResource(SORT_LABELS[s.ordinal])) }, { sort = s; sortMenu = false })
                        }
                    }
                }
                // The icon shows the layout the tap switches to, not the current one.
                IconButton(onClick = { grid = !grid }) {
                    if (grid) {
                        Icon(Icons.AutoMirrored.Rounded.ViewList, stringResource(R.string.switch_to_list_view))
                    } else {
                        Icon(Icons.Rounded.GridView, stringResource(R.string.switch_to_grid_view))
                    }
                }
            }
        }
        // Tabs are hidden in drill-down, but tab keeps its value, so leaving the drill-down
        // returns to the same tab.
        if (drill == null) {
            PrimaryTabRow(tab) {
                listOf(R.string.songs, R.string.albums, R.string.artists).forEachIndexed { i, label ->
                    Tab(tab == i, { tab = i }, text = { Text(stringResource(label)) })
                }
            }
        }
        // The permission prompt is drawn above the content, not instead of it, so downloads still
        // list below it.
        if (!permission) {
            MessageState(stringResource(R.string.storage_required_read)) {
                // READ_MEDIA_AUDIO is requested from API 33 on, and READ_EXTERNAL_STORAGE below
                // that.
                val name = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
                Button(onClick = { launcher.launch(name) }) { Text(stringResource(R.string.enable)) }
            }
        }
        // Songs deleted meanwhile leave the drill-down too.
        val list = drill?.second?.filter { it in songs }
        // Fits as many columns of at least 150dp as the width allows. For example, 360dp gives two
        // columns of 180dp each.
        val cells = GridCells.Adaptive(150.dp)
        val fill = Modifier.fillMaxSize()
        // A drill-down wins over the tab. The tab-0 empty message needs permission, since without
        // it the prompt above already explains the empty list. Tab 2, Artists, falls to else.
        when {
            list != null -> if (grid) {
                // Keys come from each song's videoId, and a lazy list needs unique keys, so two
                // songs with one videoId in a list would fail.
                val item = DrillDownGridItem(list, selectedIds, currentSong, onSongClick, list, toggle)
                LazyVerticalGrid(cells, fill, contentPadding = contentPadding) {
                    items(list.size, key = DrillDownKey({ _, s -> s.videoId }, list), contentType = DrillDownContentType(list)) { item(this, it) }
                }
            } else {
                val row = DrillDownSongRowItem(list, selectedIds, currentSong, isPlaying, onSongActions, onSongClick, list, toggle, onSongSwipe)
                LazyColumn(fill, contentPadding = contentPadding) {
                    items(list.size, DrillDownSongIndexedKey({ _, s -> s.videoId }, list), DrillDownSongIndexedContentType(list)) { row(this, it) }
                }
            }
            tab == 0 && songs.isEmpty() && permission -> MessageState(stringResource(R.string.no_local_audio_found))
            tab == 0 -> if (grid) {
                val item = SongsTabGridItemContent(sorted, selectedIds, currentSong, onSongClick, sorted, toggle)
                LazyVerticalGrid(cells, fill, contentPadding = contentPadding) {
                    items(sorted.size, key = SongsTabKey({ _, s -> s.videoId }, sorted), contentType = SongsTabContentType(sorted)) { item(this, it) }
                }
            } else {
                val row = SongsTabItemContent(sorted, selectedIds, currentSong, isPlaying, onSongActions, onSongClick, sorted, toggle, onSongSwipe)
                LazyColumn(fill, contentPadding = contentPadding) {
                    items(sorted.size, SongsTabItemsKey({ _, s -> s.videoId }, sorted), SongsTabItemsContentType(sorted)) { row(this, it) }
                }
            }
            tab == 1 -> if (grid) {
                val item = AlbumsGridItem(albums, selectedKeys, onAlbumClick, onAlbumLongPress)
                LazyVerticalGrid(cells, fill, contentPadding = contentPadding) {
                    // maxLineSpan makes the empty-state item span every column instead of filling
                    // one cell.
                    if (albums.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }, content = LocalMusicScreenSlots.noLocalAlbumsGridItem)
                    items(albums.size, key = AlbumsGridKey({ it.key }, albums), contentType = AlbumsGridContentType(AlbumsGridNullContentType, albums)) { item(this, it) }
                }
            } else {
                val row = AlbumsListItem(albums, selectedKeys, onAlbumClick, onAlbumLongPress)
                LazyColumn(fill, contentPadding = contentPadding) {
                    if (albums.isEmpty()) item(content = LocalMusicScreenSlots.noLocalAlbumsListItem)
                    items(albums.size, AlbumsListKey({ it.key }, albums), AlbumsListContentType(AlbumsListNullContentType, albums)) { row(this, it) }
                }
            }
            else -> if (grid) {
                val item = ArtistsGridItemContent(artists, onArtistClick, null)
                LazyVerticalGrid(cells, fill, contentPadding = contentPadding) {
                    items(artists.size, key = ArtistsGridItemKey({ it.key }, artists), contentType = ArtistsGridItemContentType(ArtistsGridNullContentType, artists)) { item(this, it) }
                }
            } else {
                val row = ArtistsListItemContent(artists, onArtistClick, null)
                LazyColumn(fill, contentPadding = contentPadding) {
                    items(artists.size, ArtistsListItemKey({ it.key }, artists), ArtistsListItemContentType(ArtistsListNullContentType, artists)) { row(this, it) }
                }
            }
        }
    }
    // Drawn outside the Column. Dismissing it resets the flag, which removes it from composition.
    if (showDownloads) DownloadManagerSheet(onDismiss = { showDownloads = false })
}

/** A grid card: artwork (round when [round]) with a check while [selected], then title and subtitle. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GridCard(
    title: String,
    subtitle: String,
    thumbnailUrl: String?,
    round: Boolean,
    selected: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)?,
) {
    // Only the artwork changes shape. The card is always clipped to 10dp corners, so its press
    // ripple keeps that outline.
    val shape = if (round) CircleShape else RoundedCornerShape(10.dp)
    // A null onLongPress gives the card no long-click action.
    Column(Modifier.padding(6.dp).clip(RoundedCornerShape(10.dp)).combinedClickable(onLongClick = onLongPress, onClick = onClick)) {
        // TopEnd puts the selection check in the artwork's top-right corner.
        Box(contentAlignment = Alignment.TopEnd) {
            // fillMaxWidth with aspectRatio(1f) makes the artwork square at the cell width. The
            // surfaceVariant background shows while loading or when the URL is null.
            AsyncImage(
                thumbnailUrl, null,
                Modifier.fillMaxWidth().aspectRatio(1f).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop,
            )
            if (selected) {
                Box(Modifier.padding(6.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape).padding(3.dp)) {
                    LocalMusicScreenSlots.selectedCheckIcon()
                }
            }
        }
        // The title turns primary while highlighted, as for the current song. Title and subtitle
        // each stay on one line with an ellipsis.
        Text(
            title, Modifier.padding(top = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis,
            color = if (highlighted) MaterialTheme.colorScheme.primary else Color.Unspecified, style = MaterialTheme.typography.bodyMedium,
        )
        Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** A list row of an album or artist, drawn as a song row of its title, subtitle and artwork. */
@Composable
private fun ListRow(key: String, title: String, subtitle: String, thumbnailUrl: String?, selected: Boolean, onClick: () -> Unit, onLongPress: (() -> Unit)?) =
    SongRow(Song(key, title, subtitle, thumbnailUrl), onClick, onLongClick = onLongPress, isSelected = selected)

/**
 * Playlist entries show the word for playlist instead of an artist, which is empty when the songs
 * have mixed artists.
 */
@Composable
private fun albumSubtitle(entry: AlbumEntry) = if (entry.playlist) stringResource(R.string.playlist) else entry.artist

/**
 * Song cards are never round and are highlighted when current.
 */
@Composable
internal fun SongGridCard(song: Song, selected: Boolean, current: Boolean, onClick: () -> Unit, onLongPress: () -> Unit) =
    GridCard(song.title, song.artist, song.thumbnailUrl, false, selected, current, onClick, onLongPress)

/**
 * Album cards are never highlighted.
 */
@Composable
internal fun AlbumGridCard(entry: AlbumEntry, isSelected: Boolean, onClick: () -> Unit, onLongPress: (() -> Unit)?) =
    GridCard(entry.title, albumSubtitle(entry), entry.thumbnailUrl, false, isSelected, false, onClick, onLongPress)

@Composable
internal fun AlbumRow(entry: AlbumEntry, isSelected: Boolean, onClick: () -> Unit, onLongPress: (() -> Unit)?) =
    ListRow(entry.key, entry.title, albumSubtitle(entry), entry.thumbnailUrl, isSelected, onClick, onLongPress)

/**
 * Artist cards are round and never selected or highlighted. The subtitle uses the plural resource
 * with songCount both as quantity and as argument, so 1 picks the singular form.
 */
@Composable
internal fun ArtistGridCard(artist: String, songCount: Int, thumbnailUrl: String?, onClick: () -> Unit, onLongPress: (() -> Unit)?) =
    GridCard(artist, pluralStringResource(R.plurals.song_count_plural, songCount, songCount), thumbnailUrl, true, false, false, onClick, onLongPress)

/**
 * The artist name serves as both the row key and the title.
 */
@Composable
internal fun ArtistRow(artist: String, songCount: Int, thumbnailUrl: String?, onClick: () -> Unit, onLongPress: (() -> Unit)?) =
    ListRow(artist, artist, pluralStringResource(R.plurals.song_count_plural, songCount, songCount), thumbnailUrl, false, onClick, onLongPress)
