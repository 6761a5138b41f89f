package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.ui.theme.ArtworkPalette

// Lays out a shelf's items in a LazyRow, without item keys.
internal class ShelfRowContent(
    private val shelf: HomeShelf,
    private val palette: ArtworkPalette,
    private val onSectionItemClick: (ShelfItem) -> Unit,
    private val onSectionItemLongPress: ((ShelfItem) -> Unit)?
) : (LazyListScope) -> Unit {
    /**
     * Keys are passed as null, so items are tracked by position; reordering a shelf does not keep
     * the remembered lambdas with their items.
     */
    override fun invoke(scope: LazyListScope) {
        val items = shelf.items
        val content = SectionItemContent(items, palette, onSectionItemClick, onSectionItemLongPress)
        // ShelfItemNullContentType gives every shelf item the same null content type.
        scope.items(
            items.size,
            null,
            ShelfItemContentTypeLookup(ShelfItemNullContentType, items)
        ) { index -> content(index) }
    }
}
