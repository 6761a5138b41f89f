/*
 * Keeps a drag session in remembered state shared by each row's pointer handler and its drawing.
 * That state holds the dragged source, the total finger travel, the live order, the start index
 * and two row-height values. ReorderableSourceListDragHandler receives all of it along with
 * onReorder and the caller's order. Rows are drawn from the live order, so they change slots as it
 * changes. The dragged row is offset in graphicsLayer so it stays under the finger.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import com.music.bitchord.R
import com.music.bitchord.data.lyrics.LyricsSource

/**
 * The lyrics providers in [order], each with a switch ([enabled], changed through [onToggle]) and a
 * handle that drags it to another place; the order at the end of a drag goes to [onReorder].
 */
@Composable
fun ReorderableSourceList(
    order: List<LyricsSource>,
    enabled: Set<LyricsSource>,
    onToggle: (LyricsSource, Boolean) -> Unit,
    onReorder: (List<LyricsSource>) -> Unit,
) {
    // The dragged source is null whenever no drag is in progress.
    val draggedSource = remember { mutableStateOf<LyricsSource?>(null) }
    val totalDrag = remember { mutableFloatStateOf(0f) }
    // Keyed on order, so a new list from the caller replaces any live ordering left from a drag.
    val liveOrder = remember(order) { mutableStateOf(order) }
    val startIndex = remember { mutableIntStateOf(0) }
    // Every row writes its measured height here, so the value is the height of the last row
    // measured. The offset below reads lockedPitchPx instead.
    val pitchPx = remember { mutableFloatStateOf(0f) }
    val lockedPitchPx = remember { mutableFloatStateOf(0f) }
    Column {
        // key(source) moves each row's composition, and its pointerInput, with its source when the
        // live order changes, rather than reusing it by position.
        liveOrder.value.forEach { source ->
            key(source) {
                val dragged = draggedSource.value == source
                // The dragged row is drawn above the rows it passes and gets an opaque container;
                // the others are transparent. Worked offset: the row started at index 1, the
                // finger has moved 130px and the pitch is 56px. If the live order now puts it at
                // 3, translationY = 130 − (3 − 1)·56 = 18px.
                ListItem(
                    headlineContent = { Text(source.label) },
                    leadingContent = {
                        Icon(
                            Icons.Rounded.DragHandle,
                            stringResource(R.string.drag_to_reorder),
                            Modifier.pointerInput(
                                source,
                                order,
                                ReorderableSourceListDragHandler(source, draggedSource, totalDrag, liveOrder, startIndex, pitchPx, lockedPitchPx, onReorder, order),
                            ),
                        )
                    },
                    trailingContent = { Switch(source in enabled, { onToggle(source, it) }) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onSizeChanged { pitchPx.floatValue = it.height.toFloat() }
                        .zIndex(if (dragged) 1f else 0f)
                        .graphicsLayer {
                            // The dragged row follows the finger; its slot has already moved by whole rows.
                            if (dragged) translationY = totalDrag.floatValue - (liveOrder.value.indexOf(source) - startIndex.intValue) * lockedPitchPx.floatValue
                        },
                    colors = ListItemDefaults.colors(containerColor = if (dragged) ListItemDefaults.containerColor else Color.Transparent),
                )
            }
        }
    }
}
