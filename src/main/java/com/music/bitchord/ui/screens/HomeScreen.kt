/*
 * Shows the home feed as one pull-to-refresh list. The first shelf becomes a row of hero cards and
 * every later shelf becomes a titled card row. The feed is requested once on entry. After that, a
 * snapshot flow watches the last visible index and the item count and hands each change to
 * HomeScreenLoadMoreCollector, together with the current loading-more flag and the latest
 * onLoadMore. A skeleton row stands in for the recently played shelf while it loads, and a spinner
 * ends the list while the next page loads.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.R
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.MessageState
import com.music.bitchord.ui.components.PAGE_GUTTER
import com.music.bitchord.ui.components.ShelfSkeleton
import com.music.bitchord.ui.components.heroCardWidth
import com.music.bitchord.ui.components.homeSkeletonItems
import kotlinx.coroutines.flow.distinctUntilChanged

/** What keys a card in a shelf row: its song, else its page, else its title. */
private val shelfItemKey: (ShelfItem) -> Any = { it.videoId ?: it.browseId ?: it.title }

/**
 * The Listen now tab: the first shelf of the home feed as large hero cards, the others as rows of
 * cards, with skeletons while the feed loads. Pulling down reloads it and nearing the end loads the
 * next page. A card's tap goes to [onItemClick] and its long-press to [onItemLongPress];
 * [onLoad] and [onLoadMore] load the feed and its next page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: MainViewModel,
    onLoad: () -> Unit,
    onLoadMore: () -> Unit,
    onItemClick: (ShelfItem) -> Unit,
    onItemLongPress: (ShelfItem) -> Unit,
    onOpenSettings: () -> Unit,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
) {
    // Each flow below is collected with lifecycle awareness, and each change recomposes the list.
    val home by viewModel.home.collectAsStateWithLifecycle()
    val loadingMore by viewModel.homeLoadingMore.collectAsStateWithLifecycle()
    val recentLoading by viewModel.homeRecentlyPlayedLoading.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // Lets the running effect call the newest onLoadMore without being restarted when the caller
    // passes a new lambda.
    val loadMore = rememberUpdatedState(onLoadMore)

    // Runs the first load once when the screen enters composition.
    LaunchedEffect(Unit) { onLoad() }
    // Re-keyed on the loading flag and the feed, so a finished page lets the next one be asked for at once
    // even when the list cannot scroll (a tall screen shows the same last item of the same count).
    LaunchedEffect(listState, loadingMore, home) {
        // Emits a pair of the last visible index (-1 when nothing is laid out) and the total
        // count. distinctUntilChanged drops repeats, so scrolling that keeps the same last item
        // sends nothing.
        snapshotFlow { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) to listState.layoutInfo.totalItemsCount }
            .distinctUntilChanged()
            .collect(HomeScreenLoadMoreCollector(loadingMore, loadMore))
    }

    // The spinner follows only the HOME entry in the refreshing set.
    PullToRefreshBox(
        isRefreshing = MainViewModel.Feed.HOME in refreshing,
        onRefresh = { viewModel.refresh(MainViewModel.Feed.HOME) },
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(
            state = listState,
            contentPadding = contentPadding,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The header row is always the list's first item, above whatever the feed state shows.
            item {
                Row(
                    Modifier.fillMaxWidth().statusBarsPadding().padding(start = PAGE_GUTTER, end = 8.dp, top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.listen_now),
                        style = MaterialTheme.typography.headlineLarge,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Rounded.Settings, contentDescription = stringResource(R.string.settings))
                    }
                }
            }
            // Copied into a local so each branch can smart-cast the state.
            when (val state = home) {
                UiState.Loading -> homeSkeletonItems()
                is UiState.Error -> item {
                    MessageState(state.message) {
                        Button(onClick = { viewModel.refresh(MainViewModel.Feed.HOME) }) { Text(stringResource(R.string.retry)) }
                    }
                }
                is UiState.Success -> {
                    val shelves = state.data
                    // An empty feed draws no hero row, and the drop below then yields no shelf
                    // rows either.
                    shelves.firstOrNull()?.let { heroShelf(it, onItemClick, onItemLongPress) }
                    shelfRows(shelves.drop(1), onItemClick, onItemLongPress)
                    // This skeleton sits after all loaded shelves, where the recently played shelf
                    // will appear.
                    if (recentLoading) item { ShelfSkeleton(topPadding = 22.dp) }
                    // The spinner is the last item, so it appears only at the very end of the
                    // feed.
                    if (loadingMore) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(Modifier.size(28.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A shelf's title above its row. */
@Composable
internal fun ShelfTitle(title: String) {
    // Cut to one line with an ellipsis; the Explore sections use the same title style.
    Text(
        title,
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onBackground,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(start = PAGE_GUTTER, end = PAGE_GUTTER, top = 22.dp, bottom = 10.dp),
    )
}

/** [shelf] as a row of hero cards sized to the screen. */
internal fun LazyListScope.heroShelf(
    shelf: HomeShelf,
    onItemClick: (ShelfItem) -> Unit,
    onItemLongPress: ((ShelfItem) -> Unit)?,
) {
    // The whole hero shelf is one outer item; the "hero:" prefix keeps its key apart from the
    // "shelf:" keys of the rows.
    item(key = "hero:${shelf.title}") {
        Column {
            ShelfTitle(shelf.title)
            // Supplies maxWidth, so heroCardWidth can size each card from the width actually
            // available.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Built once per composition of this box and called for each index of the inner
                // row.
                val content = HeroShelfItemContent(shelf.items, onItemClick, onItemLongPress, heroCardWidth(maxWidth))
                LazyRow(
                    contentPadding = PaddingValues(horizontal = PAGE_GUTTER),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Card keys come from shelfItemKey through HeroShelfKey. The content type
                    // comes through HeroShelfNullContentType, which always returns null.
                    items(
                        count = shelf.items.size,
                        key = HeroShelfKey(shelfItemKey, shelf.items),
                        contentType = HeroShelfContentType(HeroShelfNullContentType, shelf.items),
                    ) { content(this, it) }
                }
            }
        }
    }
}

/** Each of [shelves] as a titled row of cards. */
internal fun LazyListScope.shelfRows(
    shelves: List<HomeShelf>,
    onItemClick: (ShelfItem) -> Unit,
    onItemLongPress: ((ShelfItem) -> Unit)?,
) {
    // Keys combine index and title, so two shelves with the same title still get distinct keys.
    // The shared "shelf" content type lets the outer list reuse one row's composition for another.
    shelves.forEachIndexed { index, shelf ->
        item(key = "shelf:$index:${shelf.title}", contentType = "shelf") {
            Column {
                ShelfTitle(shelf.title)
                val content = ShelfItemContent(shelf.items, onItemClick, onItemLongPress)
                LazyRow(
                    contentPadding = PaddingValues(horizontal = PAGE_GUTTER),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Built the same way as the hero row, but with the plain shelf key and
                    // content-type objects.
                    items(
                        count = shelf.items.size,
                        key = ShelfKey(shelfItemKey, shelf.items),
                        contentType = ShelfContentType(ShelfNullContentType, shelf.items),
                    ) { content(this, it) }
                }
            }
        }
    }
}
