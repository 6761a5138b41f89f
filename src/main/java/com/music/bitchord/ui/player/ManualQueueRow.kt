/*
 * Renders one manual-queue row in a lazy list, deriving its dragging, current and movable flags
 * from the index and a parallel key list. The shared QueueDragState decides which row is lifted
 * and how far it shifts, and the callbacks pass an index or key back to the caller.
 */
package com.music.bitchord.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import com.music.bitchord.data.model.Song

internal class ManualQueueRow(
    private val items: List<Song>,
    private val manualKeys: List<String>,
    private val manualDrag: QueueDragState,
    private val currentIndex: Int,
    private val firstMovable: Int,
    private val onJumpTo: (Int) -> Unit,
    private val onRemove: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // items and manualKeys must have the same length, because both are read at the same index.
        val key = manualKeys[index]
        val itemIsDragging = manualDrag.draggedKey == key
        val itemIsCurrent = index == currentIndex
        // Rows before firstMovable stay fixed; for example, a firstMovable of 2 leaves index 1
        // fixed and makes index 2 movable.
        val itemIsMovable = index >= firstMovable

        val itemRowModifier = Modifier
            .zIndex(if (itemIsDragging) 1f else 0f)
            .graphicsLayer { translationY = if (itemIsDragging) manualDrag.renderOffset else 0f }
            .then(if (manualDrag.draggedKey != null) Modifier else with(scope) { Modifier.animateItem() })

        InlineQueueRow(
            song = song,
            isCurrent = itemIsCurrent,
            onClick = { onJumpTo(index) },
            onRemove = { onRemove(index) },
            modifier = itemRowModifier,
            isMovable = itemIsMovable,
            isDragging = itemIsDragging,
            onDragStart = { manualDrag.onDragStart(key) },
            onDrag = manualDrag::onDrag,
            onDragEnd = manualDrag::onDragEnd,
        )
    }
}
