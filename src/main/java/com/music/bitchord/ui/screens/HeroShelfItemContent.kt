/*
 * Draws the hero card for one index of a lazy shelf and binds the click and long-press handlers to
 * that item. Each handler is remembered per callback and item, so recomposition reuses the same
 * handler object until either one changes.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.ui.components.HeroCard

class HeroShelfItemContent(
    private val items: List<ShelfItem>,
    private val onItemClick: (ShelfItem) -> Unit,
    private val onItemLongPress: ((ShelfItem) -> Unit)?,
    private val cardWidth: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val onClick = remember(onItemClick, item) {
            HeroShelfItemClick(onItemClick, item)
        }
        // With no long-press callback, nothing is remembered and the card receives null for
        // onLongPress.
        val onLongClick = onItemLongPress?.let { callback ->
            remember(callback, item) { HeroShelfItemLongPress(callback, item) }
        }
        HeroCard(
            item = item,
            onClick = onClick,
            onLongPress = onLongClick,
            modifier = Modifier.width(cardWidth),
        )
    }
}
