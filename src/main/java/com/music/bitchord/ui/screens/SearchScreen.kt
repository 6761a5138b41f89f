/*
 * Runs the Search tab from view-model flows: the typed query, the submitted query, filter,
 * results, suggestions and recent searches. Results show only while the field holds exactly the
 * submitted text. Otherwise the list shows suggestions while typing, recent searches while the
 * field is empty, or an empty-state item. sectionsOf splits result rows into titled groups, and
 * one tracks list gathered from every row is passed to the top result and to each section. A
 * snapshotFlow of the scroll position feeds a collector that loads more results, and the top
 * result can open a playlist picker sheet.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.*
import com.music.bitchord.R
import com.music.bitchord.data.model.*
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.*

/** The filter chips, each with its label; tapping the selected chip goes back to [SearchFilter.ALL]. */
private val FILTER_CHIPS = listOf(
    SearchFilter.SONGS to R.string.songs,
    SearchFilter.ALBUMS to R.string.albums,
    SearchFilter.ARTISTS to R.string.artists,
    SearchFilter.PLAYLISTS to R.string.playlists,
)

/**
 * The Search tab: the query field with suggestions while typing, recent searches while it is empty,
 * and the results of the submitted query in titled sections, with more loaded near the end.
 * [onPlaySongs] plays a list from an index, [onSongActions] opens a song's actions sheet and
 * [onSongSwipe] is a track row's swipe action; albums, artists and playlists open on the
 * view model's detail stack.
 */
@Composable
fun SearchScreen(
    viewModel: MainViewModel,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onSongActions: (Song) -> Unit,
    onSongSwipe: (Song) -> Unit,
) {
    val query by viewModel.query.collectAsStateWithLifecycle()
    val submitted by viewModel.submittedQuery.collectAsStateWithLifecycle()
    val filter by viewModel.filter.collectAsStateWithLifecycle()
    val results by viewModel.results.collectAsStateWithLifecycle()
    val loadingMore by viewModel.searchLoadingMore.collectAsStateWithLifecycle()
    val suggestions by viewModel.suggestions.collectAsStateWithLifecycle()
    val recents by viewModel.recentSearches.collectAsStateWithLifecycle()
    // These callbacks are remembered per view model, so rows get the same objects on every
    // recomposition.
    val onQueryChange = remember(viewModel) { QueryChangeAction(viewModel) }
    val searchFor = remember(viewModel) { SearchForAction(viewModel) }
    val onBrowseClick = remember(viewModel) {
        { item: BrowseItem -> viewModel.openPage(item.browseId, item.title, item.subtitle, item.thumbnailUrl, item.type) }
    }
    var pickerSong by remember { mutableStateOf<Song?>(null) }
    val listState = rememberLazyListState()
    // Any edit after submitting hides the results again. For example, submitting "abc" and then
    // typing "abcd" shows suggestions.
    val showResults = query.isNotBlank() && query == submitted
    // Restarts when loadingMore or showResults changes, so the collector always holds the current
    // loadingMore. It returns at once while results are hidden.
    LaunchedEffect(listState, loadingMore, showResults) {
        if (!showResults) return@LaunchedEffect
        // Emits the last visible index, or -1 with nothing visible, paired with the total item
        // count, whenever either value changes.
        snapshotFlow { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) to listState.layoutInfo.totalItemsCount }
            .collect(SearchLoadMoreCollector(loadingMore, LoadMoreSearchResultsAction(viewModel)))
    }
    // The titles follow FILTER_CHIPS order, and sectionsOf pairs them by position with its tracks,
    // albums, artists and playlists groups. Reordering either one mislabels the sections.
    val sectionTitles = FILTER_CHIPS.map { stringResource(it.second) }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
            placeholder = { Text(stringResource(R.string.search_hint)) },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing goes through the same path as typing, so it leaves results mode and
                    // shows recent searches.
                    IconButton(onClick = { onQueryChange("") }) {
                        Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.clear_search))
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { SubmitSearchAction(viewModel)() }),
        )
        // The filter chips show only with results.
        if (showResults) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = PAGE_GUTTER),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping the selected chip returns to ALL, and tapping any other chip switches to
                // it.
                FILTER_CHIPS.forEach { (chip, label) ->
                    FilterChip(
                        selected = filter == chip,
                        onClick = { FilterChangeAction(viewModel)(if (filter == chip) SearchFilter.ALL else chip) },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
        }
        // weight(1f) gives the list the height left below the field and the chips. The bottom
        // padding adds 140dp of scroll room after the last row.
        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(bottom = 140.dp)) {
            // Branch order matters: unsubmitted text shows suggestions, a blank field shows recent
            // searches, and the !showResults branch can then only mean a blank field with no
            // recents.
            when {
                // Tapping a suggestion searches it. The arrow only fills the field with it. Both
                // callbacks are remembered per term.
                query.isNotBlank() && !showResults -> items(suggestions.size) { i ->
                    val term = suggestions[i]
                    TermRow(
                        Icons.Rounded.Search, term, remember(term) { SuggestionClick(searchFor, term) },
                        Icons.Rounded.NorthWest, R.string.recent_search_edit,
                        remember(term) { SuggestionFill(onQueryChange, term) },
                    )
                }
                query.isBlank() && recents.isNotEmpty() -> {
                    item {
                        Row(Modifier.padding(start = PAGE_GUTTER, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.recent_searches), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            TextButton(onClick = ClearSearchHistoryAction(viewModel)) { Text(stringResource(R.string.clear)) }
                        }
                    }
                    items(recents.size, contentType = SearchRecentsContentType) { i ->
                        val term = recents[i]
                        TermRow(
                            Icons.Rounded.History, term, RecentSearchClick(SearchAgainAction(viewModel), term),
                            Icons.Rounded.Close, R.string.recent_search_remove, RecentSearchRemove(RemoveSearchAction(viewModel), term),
                        )
                    }
                }
                // Reached only with a blank query and no recent searches.
                !showResults -> item(content = SearchScreenSlots.searchEmptyItem)
                else -> when (val state = results) {
                    is UiState.Loading -> item { CircularProgressIndicator(Modifier.padding(48.dp)) }
                    is UiState.Error -> item { MessageState(state.message) }
                    is UiState.Success -> {
                        val rows = state.data
                        // The top track comes first when present, then the other tracks in result
                        // order. Browse rows are skipped.
                        val tracks = rows.mapNotNull { (it as? SearchResult.TopTrack)?.song ?: (it as? SearchResult.Track)?.song }
                        (rows.firstOrNull() as? SearchResult.TopTrack)?.let { top ->
                            item(key = "top") { Column { TopResult(top.song, tracks, onPlaySongs, onSongActions) { pickerSong = it } } }
                            // Adds a spacer after the top result. It appears only when the first
                            // row is a TopTrack.
                            item(content = SearchScreenSlots.listSpacerItem)
                        }
                        // Each titled section gets a heading item keyed "title:" plus its title.
                        // Filtered results form one untitled section with no heading.
                        sectionsOf(rows, filter, sectionTitles).forEach { section ->
                            section.title?.let { title ->
                                item(key = "title:$title") { Heading(title) }
                            }
                            val content = SearchItemContent(
                                section.rows, onPlaySongs, tracks, onSongActions, onSongSwipe, onBrowseClick, null, section,
                            )
                            // Row keys come from viewModel.searchResultKey. Keys must be unique
                            // across the whole list, including "top" and the heading keys.
                            items(
                                section.rows.size,
                                key = SearchItemKeyLambda({ _, row -> viewModel.searchResultKey(row as SearchResult) }, section.rows),
                                contentType = SearchItemContentType(section.rows),
                            ) { i -> content(this, i) }
                        }
                        // A spinner is appended below the last section while more results load.
                        if (loadingMore) item { CircularProgressIndicator(Modifier.padding(24.dp)) }
                    }
                }
            }
        }
    }
    // The sheet shows while pickerSong is set, and dismissing it clears pickerSong.
    pickerSong?.let { song -> PlaylistPickerSheet(viewModel, song, onDismiss = { pickerSong = null }) }
}

/**
 * The rows in sections: with no filter, tracks, albums, artists and playlists each under its
 * [titles] entry; a filtered search is one untitled section.
 */
private fun sectionsOf(rows: List<SearchResult>, filter: SearchFilter, titles: List<String>): List<SearchSection> {
    // The top track is shown on its own, so it is left out of every section.
    val listed = rows.filterNot { it is SearchResult.TopTrack }
    // Any filter other than ALL gives one untitled section with the rows in their given order.
    if (filter != SearchFilter.ALL) return listOf(SearchSection(null, listed))
    fun browse(type: BrowseType) = listed.filter { it is SearchResult.Browse && it.item.type == type }
    // The groups come in the fixed order tracks, albums, artists, playlists, matching the order of
    // the titles. Browse rows of any other type fall out.
    val groups = listOf(listed.filterIsInstance<SearchResult.Track>(), browse(BrowseType.ALBUM), browse(BrowseType.ARTIST), browse(BrowseType.PLAYLIST))
    // zip pairs titles and groups by position, and empty groups are dropped so no bare heading
    // shows. For example, [TopTrack, Track, album Browse] gives a songs section of [Track] and an
    // albums section of [Browse].
    return titles.zip(groups, ::SearchSection).filter { it.rows.isNotEmpty() }
}

/** A suggestion or recent search: [onClick] searches it, the trailing [action] fills or removes it. */
@Composable
private fun TermRow(icon: ImageVector, term: String, onClick: () -> Unit, action: ImageVector, actionLabel: Int, onAction: () -> Unit) {
    // actionLabel is the content description of the trailing button, not visible text.
    IconRow(icon, term, onClick) { IconButton(onClick = onAction) { Icon(action, stringResource(actionLabel)) } }
}

/** The top result: play it within [tracks], add it to a playlist, or open its actions. */
@Composable
private fun TopResult(song: Song, tracks: List<Song>, onPlaySongs: (List<Song>, Int) -> Unit, onSongActions: (Song) -> Unit, onAddToPlaylist: (Song) -> Unit) {
    // Remembered on all three inputs, so the play button and the row share one callback until one
    // of them changes.
    val play = remember(onPlaySongs, tracks, song) { TopSongClick(onPlaySongs, tracks, song) }
    Heading(stringResource(R.string.top_song))
    // A long press and the trailing more button both open the song's actions.
    ArtworkRow(artworkAt(song, 240), song.title, song.artist, play, onLongClick = TopSongLongPress(onSongActions, song)) {
        IconButton(onClick = { onSongActions(song) }, content = SearchScreenSlots.moreVertIcon)
    }
    Row(Modifier.padding(horizontal = PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Button(onClick = play, content = SearchScreenSlots.playButtonContent)
        // The add button calls onAddToPlaylist, which sets pickerSong in SearchScreen and opens
        // the picker sheet.
        FilledTonalButton(onClick = { onAddToPlaylist(song) }, content = SearchScreenSlots.playlistActionButtonContent)
    }
}

/** A section title of the results. */
@Composable
private fun Heading(title: String) = Text(title, Modifier.padding(start = PAGE_GUTTER, top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleLarge)

/** An album, artist (round artwork) or playlist row of the results. */
@Composable
internal fun BrowseRow(item: BrowseItem, onClick: () -> Unit, onLongClick: (() -> Unit)?) = ArtworkRow(
    item.thumbnailUrl?.artworkAt(144), item.title, item.subtitle, onClick,
    shape = if (item.type == BrowseType.ARTIST) CircleShape else RoundedCornerShape(6.dp), onLongClick = onLongClick,
)
