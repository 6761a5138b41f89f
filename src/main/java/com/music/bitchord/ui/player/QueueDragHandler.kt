/*
 * Builds a pointer handler that checks each gesture's first touch against a vertical band. While
 * the queue or lyrics panel is open, or the queue is even slightly slid, the band runs from the
 * top of the space down by the art padding plus the header height. Otherwise the band comes from
 * the stored dismiss bounds. Touches outside the band have their vertical drags consumed. A touch
 * inside the band with the queue collapsed hands off to dragQueueIn, which reports dragging and
 * open or closed toggles.
 */
package com.music.bitchord.ui.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import com.music.bitchord.ui.haptics.Haptic
import com.music.bitchord.ui.haptics.Haptics

fun queueDragHandler(
    queueSlide: MutableFloatState,
    dismissBandSpace: MutableState<LayoutCoordinates?>,
    queueOpen: MutableState<Boolean>,
    lyricsOpen: MutableState<Boolean>,
    dismissBandTop: MutableFloatState,
    dismissBandBottom: MutableFloatState,
    queueDragging: MutableState<Boolean>,
    haptics: Haptics,
    queueReleased: MutableIntState,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        // A down that children already consumed still starts a gesture here.
        val down = awaitFirstDown(requireUnconsumed = false)
        val space = dismissBandSpace.readDismissBandSpace()
        // Root coordinates match windowTop, which comes from positionInRoot. Without a space, the
        // raw local y is used.
        val touchY = if (space != null) space.localToRoot(down.position).y else down.position.y
        // The 0.01 threshold counts a partly slid queue as active.
        val queueActive = queueOpen.readQueueOpen() ||
            lyricsOpen.readLyricsOpen() ||
            queueSlide.floatValue > 0.01f
        val (bandTop, bandBottom) = if (queueActive) {
            val windowTop = space?.positionInRoot()?.y ?: 0f
            val upper = (ART_BOX_TOP_PAD + HEADER_HEIGHT).toPx()
            windowTop to (windowTop + upper)
        } else {
            dismissBandTop.readDismissBandTop() to dismissBandBottom.readDismissBandBottom()
        }
        // Touches outside the band are swallowed as vertical drags; inside it a collapsed queue is dragged in.
        if (touchY !in bandTop..bandBottom) {
            // Consuming slop and drag events marks them so other handlers that check consumption
            // skip them.
            val drag = awaitVerticalTouchSlopOrCancellation(down.id) { change, _ ->
                change.consume()
            }
            // The result is null when the gesture is cancelled or lifted before passing touch
            // slop.
            if (drag != null) {
                verticalDrag(drag.id) { it.consume() }
            }
        } else if (!queueActive) {
            // Band height minus header height; for example, a band from 0 to 300 px with a 100 px
            // header gives 200.
            val collapsedSlide = bandBottom - bandTop - HEADER_HEIGHT.toPx()
            dragQueueIn(
                start = down,
                collapsedSlide = collapsedSlide,
                queueSlide = queueSlide,
                onDragging = { queueDragging.writeQueueDragging(it) },
                onToggle = { open ->
                    if (open != queueOpen.readQueueOpen()) {
                        // Haptics and the state write happen only when the open state actually
                        // changes. The release counter below increases on every toggle callback.
                        haptics.play(if (open) Haptic.Expand else Haptic.Tap)
                        queueOpen.writeQueueOpen(open)
                    }
                    queueReleased.writeQueueReleased(queueReleased.readQueueReleased() + 1)
                },
            )
        }
    }
}
