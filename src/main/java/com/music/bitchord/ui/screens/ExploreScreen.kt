/*
 * Shows the Explore feed from the view model as a pull-to-refresh list. The feed is requested once
 * on entry through onLoad. Both pull-to-refresh and the Retry button call refresh for the EXPLORE
 * feed, and the spinner shows while that feed is in the view model's refreshing set. When the feed
 * loads, each section becomes a title item followed by rows of two tiles, each tile keyed by its
 * section and row indexes.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.music.bitchord.R
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.MessageState
import com.music.bitchord.ui.components.PAGE_GUTTER
import com.music.bitchord.ui.components.exploreSkeletonItems

/**
 * The Explore tab: the moods and genres, section by section, as tiles with their artwork; a tile
 * goes to [onOpen]. [onLoad] loads the sections.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExploreScreen(
    viewModel: MainViewModel,
    onLoad: () -> Unit,
    onOpen: (MoodGenre) -> Unit,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
) {
    val explore by viewModel.explore.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()
    // The constant key runs the load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onLoad() }
    PullToRefreshBox(
        isRefreshing = MainViewModel.Feed.EXPLORE in refreshing,
        onRefresh = { viewModel.refresh(MainViewModel.Feed.EXPLORE) },
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
            item {
                Text(
                    stringResource(R.string.explore),
                    style = MaterialTheme.typography.headlineLarge,
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.statusBarsPadding().padding(start = PAGE_GUTTER, top = 20.dp, bottom = 4.dp),
                )
            }
            // Copied into a local so each branch can smart-cast the state.
            when (val state = explore) {
                // Loading shows skeleton items in place of the sections.
                UiState.Loading -> exploreSkeletonItems()
                is UiState.Error -> item {
                    MessageState(state.message) {
                        // Retry goes through the same refresh path as the pull gesture.
                        Button(onClick = { viewModel.refresh(MainViewModel.Feed.EXPLORE) }) { Text(stringResource(R.string.retry)) }
                    }
                }
                is UiState.Success -> state.data.forEachIndexed { index, section ->
                    item(key = "title:$index") { ShelfTitle(section.title) }
                    // Splits a section into pairs. For example, 5 items give [a,b], [c,d] and [e],
                    // keyed "tiles:i:0" to "tiles:i:2".
                    section.items.chunked(2).forEachIndexed { row, pair ->
                        item(key = "tiles:$index:$row") {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Equal weights give each tile half of the row's width, minus the
                                // 12dp gap.
                                pair.forEach { MoodGenreTile(it, { onOpen(it) }, Modifier.weight(1f)) }
                                // A lone last tile gets an empty weighted partner, so it stays
                                // half-width instead of stretching across the row.
                                if (pair.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One mood or genre: its artwork (a plain tile until it arrives) with the title over a shade. */
@Composable
private fun MoodGenreTile(genre: MoodGenre, onClick: () -> Unit, modifier: Modifier) {
    // The 1.6 aspect ratio sets height from width, so a tile 160dp wide is 100dp tall. The clip
    // comes before the background and click modifiers, so both the fill and the ripple get the
    // rounded corners.
    Box(
        modifier
            .aspectRatio(1.6f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
    ) {
        // With no artwork, AsyncImage has nothing to draw, and the surfaceVariant fill shows
        // through as the plain tile.
        AsyncImage(genre.artwork, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // With artwork, the title is white over a gradient that darkens to 60% black at the
        // bottom. Without artwork, the gradient's alpha is 0, and the title uses onSurface on the
        // plain tile.
        Text(
            genre.title,
            style = MaterialTheme.typography.titleSmall,
            color = if (genre.artwork != null) Color.White else MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = if (genre.artwork != null) 0.6f else 0f))))
                .padding(start = 12.dp, end = 12.dp, top = 16.dp, bottom = 10.dp),
        )
    }
}
