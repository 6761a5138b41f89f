/*
 * Renders one album list row for an index: the album row, selected when its key is in
 * selectedKeys, followed by a thin divider inset from the start edge.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.music.bitchord.ui.components.ROW_DIVIDER_INSET

class AlbumsListItem(
    private val items: List<AlbumEntry>,
    private val selectedKeys: Set<String>,
    private val onAlbumClick: (AlbumEntry) -> Unit,
    private val onAlbumLongPress: ((AlbumEntry) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        val isSelected = entry.key in selectedKeys
        // Actions are remembered per callback and entry, so recomposition reuses them until either
        // changes; a null long-press callback leaves the row without long press.
        AlbumRow(
            entry = entry,
            isSelected = isSelected,
            onClick = remember(onAlbumClick, entry) { AlbumsListClick(onAlbumClick, entry) },
            onLongPress = if (onAlbumLongPress != null) remember(onAlbumLongPress, entry) { AlbumsListLongPress(onAlbumLongPress, entry) } else null,
        )
        // A 0.5 dp divider in half-transparent outline-variant colour goes under every row, the
        // last one included, indented by ROW_DIVIDER_INSET.
        HorizontalDivider(
            modifier = Modifier.padding(start = ROW_DIVIDER_INSET),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
        )
    }
}
