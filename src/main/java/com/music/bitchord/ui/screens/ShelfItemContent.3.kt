package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.music.bitchord.data.model.ShelfItem

class ShelfItemContent(
    private val items: List<ShelfItem>,
    private val onItemClick: (ShelfItem) -> Unit,
    private val onItemLongPress: ((ShelfItem) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on callback and item so recomposition reuses the same lambda until either changes.
        val onClick = remember(onItemClick, item) {
            ShelfItemClick(onItemClick, item)
        }
        // A null long-press callback leaves onLongClick null, so the card gets no long-press
        // handler.
        val onLongClick = onItemLongPress?.let { callback ->
            remember(callback, item) { ShelfItemLongPress(callback, item) }
        }
        ShelfCard(
            item = item,
            onClick = onClick,
            onLongPress = onLongClick,
        )
    }
}
