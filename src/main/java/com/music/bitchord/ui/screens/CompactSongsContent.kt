/*
 * Renders one chunk of songs as a column that takes 88% of the lazy list's width, called once per
 * list index. Clicks pass the tapped song with the whole `top` list, not just the chunk.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.music.bitchord.data.model.Song
import com.music.bitchord.ui.theme.ArtworkPalette

internal class CompactSongsContent(
    private val items: List<List<Song>>,
    private val palette: ArtworkPalette,
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val top: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
    private val downloadedTint: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within `items` or the lookup throws. An empty chunk draws an empty
        // column.
        val chunk = items[index]

        Column(
            modifier = with(scope) { Modifier.fillParentMaxWidth(0.88f) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            chunk.forEach { song ->
                val onClick = remember(onSongClick, top, song) {
                    { onSongClick(song, top) }
                }
                val onLongPress = remember(onSongLongPress, song) {
                    { onSongLongPress(song) }
                }

                CompactSongRow(
                    song = song,
                    palette = palette,
                    onClick = onClick,
                    onLongPress = onLongPress,
                    downloadedTint = downloadedTint,
                )
            }
        }
    }
}
