/*
 * Shows the Library tab, which switches between three views held in local state. The first is a
 * shelf's grid page, shown while gridShelf names a shelf in the loaded data. The second is the
 * history list, shown while showHistory is set, and the main list shows otherwise. Pinned
 * playlists are a list of browse ids in AppSettings. togglePin edits that list, and ordered sorts
 * every shelf by it, so pins lead both the shelf rows and the grid pages. The create-playlist
 * sheet is drawn over whichever view is showing.
 */
package com.music.bitchord.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.*
import com.music.bitchord.R
import com.music.bitchord.data.model.*
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.*

/** How many playlists can be pinned to the front of the Library. */
private const val MAX_PINNED = 4

/**
 * The Library tab: the account header, the library's shelves (the listener's playlists with the
 * pinned ones first, saved albums and artists), each opening as a grid page, the listening history,
 * and the liked and added songs. The "+" creates a playlist; a long press pins or unpins a
 * playlist. [onPlaySongs] plays a list from an index, [onSongActions] opens a song's actions and
 * [onSongSwipe] is a row's swipe action.
 */
@Composable
fun LibraryScreen(
    viewModel: MainViewModel,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onSongActions: (Song) -> Unit,
    onSongSwipe: (Song) -> Unit,
) {
    // Needed for the pin-limit Toast and its formatted message.
    val context = LocalContext.current
    val library by viewModel.library.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()
    // Kept as a State object so the lambdas below read the pins at call time, and so the grid page
    // can receive the State itself.
    val pinned = AppSettings.pinnedPlaylists.collectAsStateWithLifecycle()
    // Holds a shelf title, not the shelf itself; the shelf is looked up by title on each
    // composition.
    var gridShelf by remember { mutableStateOf<String?>(null) }
    var showHistory by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    // Keyed on the view model, so the library is requested once per view model, not on every
    // recomposition.
    LaunchedEffect(viewModel) { LoadLibraryAction(viewModel)() }
    // Items without a browse id do nothing when tapped.
    val open: (ShelfItem) -> Unit = { item -> item.browseId?.let { viewModel.openPage(it, item.title, item.subtitle, item.thumbnailUrl) } }
    val togglePin: (ShelfItem) -> Unit = { item ->
        val id = item.browseId
        val current = pinned.value
        when {
            // Only ids starting with "VL" can be pinned; a long press on any other item is
            // ignored.
            id == null || !id.startsWith("VL") -> Unit
            // An id that is already pinned is removed, and this check runs before the limit, so
            // unpinning always works at the limit.
            id in current -> AppSettings.setPinnedPlaylists(current - id)
            // With MAX_PINNED ids already stored, a new pin is refused with a Toast that states
            // the limit. Otherwise the id is appended, so pins keep the order they were made in.
            current.size >= MAX_PINNED -> Toast.makeText(context, context.getString(R.string.pinned_playlist_limit, MAX_PINNED), Toast.LENGTH_SHORT).show()
            else -> AppSettings.setPinnedPlaylists(current + id)
        }
    }
    // Sorts by each item's position in the pin list, and unpinned items get Int.MAX_VALUE.
    // sortedBy is stable, so unpinned items keep their order. For example, pins [B, A] and items
    // [A, C, B] give [B, A, C].
    val ordered = { items: List<ShelfItem> -> items.sortedBy { pinned.value.indexOf(it.browseId).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE } }

    // Shared by the account selector and the sign-in prompt, so the prompt can open the selector.
    val accountsOpen = remember { mutableStateOf(false) }
    val activeAccount by viewModel.activeAccountId.collectAsStateWithLifecycle()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Recomputed from the available width on each pass.
        val spec = libraryGridSpec(maxWidth)
        val page = (library as? UiState.Success)?.data
        // Null while the library is not loaded or when no shelf has the stored title. In that case
        // the main list shows, and gridShelf keeps its value.
        val grid = page?.shelves?.firstOrNull { it.title == gridShelf }
        when {
            // A found grid page takes priority over the history view.
            grid != null -> Column {
                FrostedTopBar(grid.title, onBack = { gridShelf = null })
                LibraryGridPage(ordered(grid.items), spec, pinned, open, togglePin)
            }
            showHistory -> Column {
                FrostedTopBar(stringResource(R.string.history), onBack = { showHistory = false })
                // The 140dp bottom padding matches the other lists here, leaving the end of the
                // list clear at the bottom.
                LazyColumn(contentPadding = PaddingValues(bottom = 140.dp)) {
                    when (val state = history) {
                        is UiState.Loading -> item { ShelfSkeleton() }
                        is UiState.Error -> item { MessageState(state.message) }
                        is UiState.Success -> songItems(state.data, onPlaySongs, onSongActions, onSongSwipe)
                    }
                }
            }
            else -> LazyColumn(Modifier.statusBarsPadding(), contentPadding = PaddingValues(bottom = 140.dp)) {
                // The header's "+" sets creating, which draws the picker sheet below.
                item {
                    Row(Modifier.padding(start = PAGE_GUTTER, end = 8.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.library), Modifier.weight(1f), style = MaterialTheme.typography.headlineLarge)
                        IconButton(onClick = { creating = true }) { Icon(Icons.Rounded.Add, stringResource(R.string.create_playlist)) }
                    }
                }
                // The account selector is always the list's second item, whatever the library
                // state.
                item { AccountProfileSelector(viewModel, accountsOpen) }
                when (val state = library) {
                    is UiState.Loading -> items(2) { ShelfSkeleton(it) }
                    is UiState.Error -> item {
                        // With no active account, the error comes with a prompt that opens the
                        // account selector; otherwise only the message shows.
                        if (activeAccount == null) SignInPrompt(state.message, { accountsOpen.value = true }) else MessageState(state.message)
                    }
                    is UiState.Success -> {
                        val data = state.data
                        // The empty message shows only when shelves, liked songs and added songs
                        // are all empty.
                        if (data.shelves.isEmpty() && data.likedSongs.isEmpty() && data.added.isEmpty()) item { MessageState(stringResource(R.string.library_empty)) }
                        data.shelves.forEach { shelf ->
                            item(key = "shelf:${shelf.title}") {
                                // Reading pinned.value inside the item makes this shelf recompose
                                // when the pins change.
                                LibraryGridShelf(shelf.title, ordered(shelf.items), pinned.value, open, togglePin) { gridShelf = shelf.title }
                            }
                        }
                        item {
                            // Opening history also asks for it to load, so the history view starts
                            // from its loading state.
                            IconRow(Icons.Rounded.History, stringResource(R.string.history), { showHistory = true; LoadHistoryAction(viewModel)() }) {
                                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null)
                            }
                        }
                        // Liked songs come first, then added songs, and the play index counts into
                        // this joined list.
                        val songs = data.likedSongs + data.added
                        if (songs.isNotEmpty()) {
                            item { Text(stringResource(R.string.songs), Modifier.padding(horizontal = PAGE_GUTTER), style = MaterialTheme.typography.titleLarge) }
                            songItems(songs, onPlaySongs, onSongActions, onSongSwipe)
                        }
                    }
                }
            }
        }
    }
    // The sheet is drawn outside the box, above whichever view is showing, and closing it clears
    // creating.
    if (creating) PlaylistPickerSheet(viewModel, null) { creating = false }
}

/** Song rows that play within [songs]. */
private fun LazyListScope.songItems(
    songs: List<Song>,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onSongActions: (Song) -> Unit,
    onSongSwipe: (Song) -> Unit,
) {
    // Keys join index and video id, such as "3:abc", so a song that appears in both liked and
    // added songs still gets a distinct key.
    items(songs.size, key = IndexedKeyLambda({ i, song -> "$i:${song.videoId}" }, songs), contentType = IndexedContentTypeLambda(songs)) { i ->
        val song = songs[i]
        // A tap plays the whole list from this row's index.
        SongRow(song, { onPlaySongs(songs, i) }, onLongClick = { onSongActions(song) }, onSwipe = { onSongSwipe(song) }, downloadedTint = MaterialTheme.colorScheme.primary)
    }
}

/** The grid for a page [maxWidth] wide: as many 150dp cards as fit (at least two) and their width. */
private fun libraryGridSpec(maxWidth: Dp): LibraryGridSpec {
    // Subtracts both gutters. Adding one 14dp gap to the room means n cards fit when n × 164dp ≤
    // room + 14dp. For example, 500dp gives 3 columns, each (500 − 28) / 3 ≈ 157.3dp wide, and
    // 300dp is raised to 2 columns of 143dp.
    val room = maxWidth - PAGE_GUTTER * 2
    val columns = ((room + 14.dp) / (150.dp + 14.dp)).toInt().coerceAtLeast(2)
    return LibraryGridSpec(columns, (room - 14.dp * (columns - 1)) / columns)
}

/** A shelf of the Library as a grid page; pinned playlists are marked. */
@Composable
internal fun LibraryGridPage(
    items: List<ShelfItem>,
    spec: LibraryGridSpec,
    pinned: State<List<String>>,
    onItemClick: (ShelfItem) -> Unit,
    onItemLongPress: (ShelfItem) -> Unit,
) {
    // Gets the pins as State, so the cards read the current pins when drawn.
    val content = LibraryGridPageItemContent(items, onItemClick, onItemLongPress, pinned)
    LazyVerticalGrid(
        GridCells.Fixed(spec.columns),
        contentPadding = PaddingValues(start = PAGE_GUTTER, end = PAGE_GUTTER, top = 12.dp, bottom = 140.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The key lambda casts its argument to ShelfItem and uses the browse id, falling back to
        // the title.
        items(
            items.size,
            key = LibraryGridPageKey({ (it as ShelfItem).browseId ?: it.title }, items),
            contentType = LibraryGridPageContentType(LibraryGridPageNullContentType, items),
        ) { i -> content(this, i) }
    }
}

/** A titled shelf of the Library with "Show all" opening it as a grid page. */
@Composable
internal fun LibraryGridShelf(
    title: String,
    items: List<ShelfItem>,
    pinned: List<String>,
    onItemClick: (ShelfItem) -> Unit,
    onItemLongPress: (ShelfItem) -> Unit,
    onShowAll: () -> Unit,
) {
    // The header's "Show all" calls onShowAll, which the Library uses to set the grid page's
    // title.
    Column(Modifier.padding(top = 18.dp)) {
        Row(Modifier.padding(start = PAGE_GUTTER, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onShowAll) { Text(stringResource(R.string.show_all)) }
        }
        // Gets the pins as a plain list read by the caller, unlike the grid page, which gets the
        // State.
        val content = LibraryGridShelfItemContent(items, onItemClick, onItemLongPress, pinned)
        LazyRow(contentPadding = PaddingValues(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Keyed by browse id, else by title, as on the grid page.
            items(
                items.size,
                key = LibraryGridShelfKey({ (it as ShelfItem).browseId ?: it.title }, items),
                contentType = LibraryGridShelfContentType(LibraryGridShelfNullContentType, items),
            ) { i -> content(this, i) }
        }
    }
}
