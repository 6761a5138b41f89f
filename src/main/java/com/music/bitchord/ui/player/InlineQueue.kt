package com.music.bitchord.ui.player

import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.*
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.pointer.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import com.music.bitchord.R
import com.music.bitchord.data.model.*
import com.music.bitchord.ui.components.*

/**
 * Drag-to-reorder state of one queue section: the row held (by key) and how far it has been
 * dragged. On release the row moves past every neighbour whose middle it crossed, through [move].
 */
internal class QueueDragState(private val listState: LazyListState) {
    // Null while no row is held.
    var draggedKey by mutableStateOf<String?>(null)
        private set
    var renderOffset by mutableFloatStateOf(0f)
        private set

    /** The section's row keys in queue order, the first index a row may move to, and the move itself. */
    var keys: List<String> = emptyList()
    var firstMovable = 0
    var move: (Int, Int) -> Unit = { _, _ -> }

    fun onDragStart(key: String) {
        draggedKey = key
        renderOffset = 0f
    }

    fun onDrag(delta: Float) {
        if (draggedKey != null) renderOffset += delta
    }

    fun onDragEnd() {
        val key = draggedKey ?: return
        // Only rows that are laid out have a size. A neighbour that is off screen stops the walk.
        val sizes = listState.layoutInfo.visibleItemsInfo.associate { it.key to it.size }
        val from = keys.indexOf(key)
        var to = from
        var left = renderOffset
        // E.g. an offset of 130 px with 100 px neighbours passes the first (130 ≥ 50, leaving 30)
        // and stops at the second (30 < 50), so to = from + 1.
        while (left > 0 && to + 1 < keys.size) {
            val size = sizes[keys[to + 1]] ?: break
            if (left < size / 2f) break
            left -= size
            to++
        }
        // The upward walk stops at firstMovable, so a row never lands above that index.
        while (left < 0 && to - 1 >= firstMovable) {
            val size = sizes[keys[to - 1]] ?: break
            if (-left < size / 2f) break
            left += size
            to--
        }
        // Drag state is cleared before the move, so the row is drawn unoffset at its new place.
        draggedKey = null
        renderOffset = 0f
        // from is -1 when the held key left the section during the drag, and then nothing moves.
        if (from >= 0 && to != from) move(from, to)
    }
}

/**
 * The queue as two sections, the listener's own songs and then the autoplay ones from
 * [autoplayStart]; rows jump to, remove and (after the current one) drag to reorder.
 */
@Composable
internal fun InlineQueue(
    songs: List<Song>,
    currentIndex: Int,
    autoplayStart: Int,
    onJumpTo: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    modifier: Modifier,
) {
    val listState = rememberLazyListState()
    // Keys stay unique when a song is queued twice: its id plus how often it came before.
    val keys = remember(songs) {
        val seen = HashMap<String, Int>()
        // E.g. ids a, b, a give "a#1", "b#1", "a#2".
        songs.map { s -> s.videoId + "#" + seen.merge(s.videoId, 1, Int::plus) }
    }
    // autoplayStart must lie between 0 and songs.size, or subList throws.
    val manual = songs.subList(0, autoplayStart)
    val autoplay = songs.subList(autoplayStart, songs.size)
    val manualDrag = remember(listState) { QueueDragState(listState) }
    val autoplayDrag = remember(listState) { QueueDragState(listState) }
    // Reassigned on every composition, so a drag ends against the current keys and callback.
    manualDrag.keys = keys.subList(0, autoplayStart)
    // Manual indices equal queue positions, so rows can only move below the current song. The
    // autoplay section keeps the default of 0.
    manualDrag.firstMovable = currentIndex + 1
    manualDrag.move = onMove
    autoplayDrag.keys = keys.subList(autoplayStart, keys.size)
    // Local indices become queue positions: with start 5, a move from 0 to 2 becomes onMove(5, 7).
    autoplayDrag.move = { from, to -> onMove(autoplayStart + from, autoplayStart + to) }
    val manualRow = ManualQueueRow(manual, manualDrag.keys, manualDrag, currentIndex, currentIndex + 1, onJumpTo, onRemove)
    val autoplayRow = AutoplayQueueRow(autoplay, autoplayStart, autoplayDrag.keys, autoplayDrag, currentIndex, onJumpTo, onRemove)
    LazyColumn(modifier, listState) {
        items(manual.size, InlineQueueManualKey({ i, _ -> keys[i] }, manual), InlineQueueManualType(manual)) { manualRow(this, it) }
        if (autoplay.isNotEmpty()) {
            item(key = "autoplay") {
                Text(
                    stringResource(R.string.autoplay),
                    Modifier.padding(top = 16.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
        items(autoplay.size, InlineQueueAutoplayKey({ i, _ -> keys[autoplayStart + i] }, autoplay), InlineQueueAutoplayType(autoplay)) {
            autoplayRow(this, it)
        }
    }
}

/** One queue row: the song, a remove button and, when [isMovable], a handle to drag it by. */
@Composable
internal fun InlineQueueRow(
    song: Song,
    isCurrent: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier,
    isMovable: Boolean,
    isDragging: Boolean,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    // pointerInput(Unit) and the disposer never restart, so they read the latest values through
    // these states.
    val held = rememberUpdatedState(isDragging)
    val endDrag = rememberUpdatedState(onDragEnd)
    val startDrag by rememberUpdatedState(onDragStart)
    val drag by rememberUpdatedState(onDrag)
    DisposableEffect(Unit) { InlineQueueRowDisposer(held, endDrag) }
    Row(
        modifier.background(if (isDragging) Color.White.copy(alpha = 0.12f) else Color.Transparent),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SongRow(song, onClick, Modifier.weight(1f), containerColor = Color.Transparent, isCurrent = isCurrent)
        IconButton(onClick = onRemove) { Icon(Icons.Rounded.Close, stringResource(R.string.remove_from_queue)) }
        if (isMovable) {
            Icon(
                Icons.Rounded.DragHandle,
                stringResource(R.string.drag_to_reorder),
                Modifier
                    .pointerInput(Unit) {
                        detectDragGestures(
                            onDragStart = { startDrag() },
                            onDragEnd = { endDrag.value() },
                            onDragCancel = { endDrag.value() },
                        ) { change, amount ->
                            change.consume()
                            // Only the vertical part of the drag counts toward the offset.
                            drag(amount.y)
                        }
                    }
                    .padding(12.dp),
            )
        }
    }
}
