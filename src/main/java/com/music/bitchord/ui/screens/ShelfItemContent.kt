/*
 * Builds the home shelves: shelfItems emits one padded column per shelf, holding a heading and a
 * horizontally scrolling row whose items come from ShelfRowContent. Both item classes find an item
 * by index and hand a card a click callback, plus a long-press callback only when one is given.
 * Each callback is remembered per handler and item, so a recomposition with the same pair reuses
 * the same instance.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.SectionItem
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.ui.components.ShelfCard
import com.music.bitchord.ui.components.PAGE_GUTTER
import com.music.bitchord.ui.theme.ArtworkPalette

// Renders one shelf item as a SectionCard; long press is wired only when a handler is given.
class SectionItemContent(
    private val items: List<ShelfItem>,
    private val palette: ArtworkPalette,
    private val onSectionItemClick: (ShelfItem) -> Unit,
    private val onSectionItemLongPress: ((ShelfItem) -> Unit)?
) {
    @Composable
    operator fun invoke(index: Int) {
        // An index outside items throws here; ShelfRowContent only passes indices below
        // items.size.
        val item = items[index]
        // Keyed on both the handler and the item, so a new handler or a different item at this
        // index rebuilds the lambda rather than keeping a stale one.
        val onClick = remember(onSectionItemClick, item) { { onSectionItemClick(item) } }
        // A null handler yields a null onLongPress, so the card gets no long-press action.
        val onLongPress = onSectionItemLongPress?.let { longPress ->
            remember(longPress, item) { { longPress(item) } }
        }
        SectionCard(item, palette, onClick, onLongPress)
    }
}

class ShelfItemContent(
    private val items: List<ShelfItem>,
    private val onItemClick: (ShelfItem) -> Unit,
    private val onItemLongPress: ((ShelfItem) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Wraps the handler in ShelfItemClick, remembered per handler and item.
        val onClick = remember(onItemClick, item) {
            ShelfItemClick(onItemClick, item)
        }
        // No long-press wrapper is built when onItemLongPress is null.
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

// One titled, horizontally scrolling row per shelf.
internal fun LazyListScope.shelfItems(
    shelves: List<HomeShelf>,
    palette: ArtworkPalette,
    onSectionItemClick: (SectionItem) -> Unit,
    onSectionItemLongPress: (SectionItem) -> Unit,
) {
    // Each shelf becomes one lazy item, with no key given.
    items(shelves) { shelf ->
        Column(modifier = Modifier.padding(top = 22.dp)) {
            SectionHeading(shelf.title, palette)
            // Row items come from ShelfRowContent, spaced 14dp apart and inset by PAGE_GUTTER on
            // both sides.
            LazyRow(
                contentPadding = PaddingValues(horizontal = PAGE_GUTTER),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                content = ShelfRowContent(shelf, palette, onSectionItemClick, onSectionItemLongPress),
            )
        }
    }
}
