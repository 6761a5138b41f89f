package com.music.bitchord.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.ui.theme.ArtworkPalette

// Renders one shelf item as a SectionCard; long press is wired only when a handler is given.
class ShelfItemContent(
    private val items: List<ShelfItem>,
    private val palette: ArtworkPalette,
    private val onSectionItemClick: (ShelfItem) -> Unit,
    private val onSectionItemLongPress: ((ShelfItem) -> Unit)?
) {
    @Composable
    operator fun invoke(index: Int) {
        val item = items[index]
        // Keyed on handler and item, so the lambda is rebuilt only when either one changes.
        val onClick = remember(onSectionItemClick, item) { { onSectionItemClick(item) } }
        // When there is no long-press handler, onLongPress stays null and the card gets no
        // long-press action.
        val onLongPress = onSectionItemLongPress?.let { longPress ->
            remember(longPress, item) { { longPress(item) } }
        }
        SectionCard(item, palette, onClick, onLongPress)
    }
}
