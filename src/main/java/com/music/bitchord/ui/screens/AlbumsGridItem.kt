/*
 * Renders one album grid cell for an index: it looks up the entry, marks it selected when its key
 * is in selectedKeys, and passes click and long-press actions to AlbumGridCard.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class AlbumsGridItem(
    private val items: List<AlbumEntry>,
    private val selectedKeys: Set<String>,
    private val onAlbumClick: (AlbumEntry) -> Unit,
    private val onAlbumLongPress: ((AlbumEntry) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        lazyGridItemScope: LazyGridItemScope,
        index: Int,
    ) {
        val entry = items[index]
        val isSelected = entry.key in selectedKeys
        // remember is keyed on callback and entry, so recomposition reuses the same action object
        // until either changes; a null long-press callback gives the card no long-press action.
        AlbumGridCard(
            entry = entry,
            isSelected = isSelected,
            onClick = remember(onAlbumClick, entry) { AlbumsGridClick(onAlbumClick, entry) },
            onLongPress = if (onAlbumLongPress != null) remember(onAlbumLongPress, entry) { AlbumsGridLongPress(onAlbumLongPress, entry) } else null,
        )
    }
}
