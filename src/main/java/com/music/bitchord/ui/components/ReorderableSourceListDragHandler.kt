/*
 * Handles drag-to-reorder of one lyrics source, working on state that the caller holds and passes
 * in. Drag start records the dragged source and its start index, and locks the row pitch so the
 * thresholds stay fixed for the whole drag. Each move adds the vertical offset and clamps it so
 * the item can't pass either end of the list. It then swaps the item with its neighbours in
 * liveOrder as the offset crosses row thresholds. Drag end reports the live order through
 * onReorder, while cancel restores the order given at construction.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.music.bitchord.data.lyrics.LyricsSource

internal class ReorderableSourceListDragHandler(
    private val source: LyricsSource,
    private val draggedSource: MutableState<LyricsSource?>,
    private val totalDrag: MutableState<Float>,
    private val liveOrder: MutableState<List<LyricsSource>>,
    private val startIndex: MutableState<Int>,
    private val pitchPx: MutableState<Float>,
    private val lockedPitchPx: MutableState<Float>,
    private val onReorder: (List<LyricsSource>) -> Unit,
    private val order: List<LyricsSource>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = {
                draggedSource.value = source
                totalDrag.value = 0f
                startIndex.value = liveOrder.value.indexOf(source)
                lockedPitchPx.value = pitchPx.value
            },
            onDragEnd = {
                draggedSource.value = null
                totalDrag.value = 0f
                onReorder(liveOrder.value)
            },
            onDragCancel = {
                draggedSource.value = null
                totalDrag.value = 0f
                liveOrder.value = order
            },
            onDrag = { change, dragAmount ->
                change.consume()
                val pitch = lockedPitchPx.value
                if (pitch <= 0f) return@detectDragGestures
                var currentIdx = liveOrder.value.indexOf(source)
                if (currentIdx < 0) return@detectDragGestures
                totalDrag.value += dragAmount.y
                val maxDown = (liveOrder.value.lastIndex - startIndex.value) * pitch
                val maxUp = (-startIndex.value) * pitch
                totalDrag.value = totalDrag.value.coerceIn(maxUp, maxDown)
                // Move the item one slot once the drag passes 0.6 of a row beyond its current slot
                while (totalDrag.value / pitch > (currentIdx - startIndex.value) + 0.6f &&
                    currentIdx < liveOrder.value.lastIndex
                ) {
                    // Example: with pitch 100, 4 items, start index 1 and a total drag of 130, the
                    // check 1.3 > 0.6 moves the item to index 2. The next check, 1.3 > 1.6, fails,
                    // so the loop stops there.
                    val next = liveOrder.value.toMutableList()
                    next.add(currentIdx + 1, next.removeAt(currentIdx))
                    liveOrder.value = next
                    currentIdx = currentIdx + 1
                }
                while (totalDrag.value / pitch < (currentIdx - startIndex.value) - 0.6f &&
                    currentIdx > 0
                ) {
                    // This mirrors the downward loop: the item steps up one slot each time the
                    // offset is more than 0.6 of a row above its current slot.
                    val next = liveOrder.value.toMutableList()
                    next.add(currentIdx - 1, next.removeAt(currentIdx))
                    liveOrder.value = next
                    currentIdx = currentIdx - 1
                }
            },
        )
    }
}
