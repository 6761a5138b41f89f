/*
 * Renders one suggested song row for a lazy list index, with click, long-press and add actions. It
 * draws an inset hairline divider below every row except the last. The divider check and the click
 * target both use `suggested`, while the row itself shows `items[index]`.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.music.bitchord.data.model.Song
import com.music.bitchord.ui.components.ROW_DIVIDER_INSET
import com.music.bitchord.ui.theme.ArtworkPalette

internal class SuggestedItemContent(
    private val items: List<Song>,
    private val palette: ArtworkPalette,
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val suggested: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
    private val onAddSuggested: (Song) -> Unit,
    private val downloadedTint: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // The click plays `suggested[index]` rather than `song`, so `items` and `suggested` must
        // line up index by index. The lambda is keyed on index, so it is rebuilt when the row's
        // position changes.
        val onClick = remember(onSongClick, suggested, index) {
            { onSongClick(suggested[index], suggested) }
        }
        // Both wrappers are remembered per song so their identity stays stable across
        // recompositions.
        val onLongPress = remember(onSongLongPress, song) { SuggestedSongLongPress(onSongLongPress, song) }
        val onAdd = remember(onAddSuggested, song) { SuggestedSongAdd(onAddSuggested, song) }

        SuggestedSongRow(
            song = song,
            palette = palette,
            onClick = onClick,
            onLongPress = onLongPress,
            onAdd = onAdd,
            downloadedTint = downloadedTint,
        )

        // With three suggested songs, lastIndex is 2, so rows 0 and 1 get a divider and row 2 does
        // not. An empty list gives lastIndex -1, so no divider is drawn.
        if (index < suggested.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = ROW_DIVIDER_INSET),
                thickness = 0.5.dp,
                color = palette.divider,
            )
        }
    }
}
