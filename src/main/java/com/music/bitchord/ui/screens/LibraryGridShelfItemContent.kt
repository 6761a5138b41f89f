/*
 * Draws one shelf card by index. It wires click and long-press to that item and flags the card
 * pinned when its non-null browseId is in pinnedPlaylists.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.ui.components.ShelfCard

/**
 * pinnedPlaylists is a plain list, not State, so pin changes show only after a new instance is
 * built.
 */
internal class LibraryGridShelfItemContent(
    private val items: List<ShelfItem>,
    private val onItemClick: (ShelfItem) -> Unit,
    private val onItemLongPress: (ShelfItem) -> Unit,
    private val pinnedPlaylists: List<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        ShelfCard(
            item = item,
            onClick = { onItemClick(item) },
            onLongPress = { onItemLongPress(item) },
            isPinned = item.browseId != null && item.browseId in pinnedPlaylists,
        )
    }
}
