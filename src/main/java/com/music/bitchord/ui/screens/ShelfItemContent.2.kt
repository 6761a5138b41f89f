package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.SectionItem
import com.music.bitchord.ui.components.PAGE_GUTTER
import com.music.bitchord.ui.theme.ArtworkPalette

// One titled, horizontally scrolling row per shelf.
internal fun LazyListScope.shelfItems(
    shelves: List<HomeShelf>,
    palette: ArtworkPalette,
    onSectionItemClick: (SectionItem) -> Unit,
    onSectionItemLongPress: (SectionItem) -> Unit,
) {
    // Shelves have no key here, so each row's state follows its position in the list rather than
    // the shelf itself.
    items(shelves) { shelf ->
        Column(modifier = Modifier.padding(top = 22.dp)) {
            // The heading sits 22dp below the row before it.
            SectionHeading(shelf.title, palette)
            // Each shelf scrolls on its own, with the page gutter as padding at both ends and 14dp
            // between cards.
            LazyRow(
                contentPadding = PaddingValues(horizontal = PAGE_GUTTER),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // An empty shelf still shows its heading above an empty row.
                items(shelf.items) { item ->
                    ShelfItemCard(
                        item = item,
                        palette = palette,
                        onClick = { onSectionItemClick(item) },
                        onLongClick = { onSectionItemLongPress(item) },
                    )
                }
            }
        }
    }
}
