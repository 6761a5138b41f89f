/*
 * Renders one grid cell by index. It looks up the ShelfItem, binds the click and long-press
 * callbacks to that item, and marks it pinned when its browseId appears in the observed pinned
 * list.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.ui.components.ShelfCard

internal class LibraryGridPageItemContent(
    private val items: List<ShelfItem>,
    private val onItemClick: (ShelfItem) -> Unit,
    private val onItemLongPress: (ShelfItem) -> Unit,
    private val pinnedPlaylists: State<List<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Reading pinnedPlaylists.value here subscribes this cell to the State, so pin changes
        // recompose it. A null browseId is never treated as pinned.
        ShelfCard(
            item = item,
            onClick = { onItemClick(item) },
            onLongPress = { onItemLongPress(item) },
            modifier = Modifier.fillMaxWidth(),
            isPinned = item.browseId != null && item.browseId in pinnedPlaylists.value,
        )
    }
}
