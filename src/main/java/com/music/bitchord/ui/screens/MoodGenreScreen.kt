/*
 * Shows the shelves of the opened mood or genre from two view-model flows, under a top bar that
 * frosts what scrolls beneath it. The list is the haze source, and the bar is drawn after it in
 * the Box with the same HazeState, so it sits on top. The list drops the top of contentPadding and
 * starts with a spacer item instead, so rows begin below the bar yet can scroll behind it.
 */
package com.music.bitchord.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.FrostedTopBar
import com.music.bitchord.ui.components.MessageState
import com.music.bitchord.ui.components.moodSkeletonItems
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

/**
 * The page of the mood or genre opened with MainViewModel.openMoodGenre: its shelves under a
 * frosted top bar. Back (the bar's or the system's) goes to [onBack]; cards go to [onItemClick]
 * and [onItemLongPress].
 */
@Composable
fun MoodGenreScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onItemClick: (ShelfItem) -> Unit,
    onItemLongPress: (ShelfItem) -> Unit,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
) {
    val genre by viewModel.moodGenre.collectAsStateWithLifecycle()
    val shelves by viewModel.moodGenreShelves.collectAsStateWithLifecycle()
    // Remembered so the list and the bar share one HazeState across recompositions.
    val hazeState = remember { HazeState() }
    val direction = LocalLayoutDirection.current
    // Always enabled, so system back always goes to onBack.
    BackHandler(onBack = onBack)
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        LazyColumn(
            Modifier.fillMaxSize().hazeSource(hazeState),
            contentPadding = PaddingValues(
                start = contentPadding.calculateStartPadding(direction),
                end = contentPadding.calculateEndPadding(direction),
                bottom = contentPadding.calculateBottomPadding(),
            ),
        ) {
            // The spacer takes the status-bar inset plus 52dp, giving the first shelf room below
            // the bar; it scrolls away with the list.
            item { Box(Modifier.statusBarsPadding().padding(top = 52.dp)) }
            // Loading shows skeleton placeholder rows, Error shows one message row, and Success
            // adds the shelf rows.
            when (val state = shelves) {
                UiState.Loading -> moodSkeletonItems()
                is UiState.Error -> item { MessageState(state.message) }
                is UiState.Success -> shelfRows(state.data, onItemClick, onItemLongPress)
            }
        }
        // The title is empty while no mood or genre is set.
        FrostedTopBar(title = genre?.title.orEmpty(), hazeState = hazeState, onBack = onBack)
    }
}
