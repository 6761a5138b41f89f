/*
 * Renders one row of the autoplay part of a queue list by turning a section-local index into an
 * absolute queue position and handing the row's jump, remove and drag callbacks to InlineQueueRow.
 * Each callback is wrapped in an object remembered on its inputs, so it keeps its identity across
 * recompositions until the drag state, index or callback changes.
 */
package com.music.bitchord.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import com.music.bitchord.data.model.Song

internal class AutoplayQueueRow(
    private val items: List<Song>,
    private val autoplayStart: Int,
    private val autoplayKeys: List<String>,
    private val autoplayDrag: QueueDragState,
    private val currentIndex: Int,
    private val onJumpTo: (Int) -> Unit,
    private val onRemove: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song     = items[index]
        // Example: with autoplayStart 5 and index 2 the row stands for queue position 7, which is
        // compared with currentIndex and passed to jump and remove.
        val absIndex = autoplayStart + index
        // items and autoplayKeys are both read at index, so they must be at least as long as the
        // range of indices the list asks for.
        val itemKey  = autoplayKeys[index]
        // The active drag is matched by key rather than by index, so the match does not depend on
        // the row's position.
        val isDragged = autoplayDrag.draggedKey == itemKey
        val onDrag    = remember(autoplayDrag) { AutoplayOnDragRef(autoplayDrag) }
        val onDragEnd = remember(autoplayDrag) { AutoplayOnDragEndRef(autoplayDrag) }
        // Placement animation is switched off while any row is being dragged
        val modifier = Modifier
            .zIndex(if (isDragged) 1f else 0f)
            .graphicsLayer(
                remember(isDragged, autoplayDrag) {
                    AutoplayOffset(isDragged, autoplayDrag)
                }
            )
            .then(if (autoplayDrag.draggedKey != null) Modifier else with(scope) { Modifier.animateItem() })
        InlineQueueRow(
            song,
            absIndex == currentIndex,
            remember(onJumpTo, absIndex) { AutoplayJumpToAction(onJumpTo, absIndex) },
            remember(onRemove, absIndex) { AutoplayRemoveAction(onRemove, absIndex) },
            modifier,
            true,
            isDragged,
            remember(autoplayDrag, itemKey) { AutoplayDragStartAction(autoplayDrag, itemKey) },
            onDrag,
            onDragEnd
        )
    }
}
