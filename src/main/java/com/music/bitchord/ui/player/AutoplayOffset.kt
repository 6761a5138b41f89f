/*
 * A graphics-layer block that moves a row by the drag render offset only while it is dragging, and
 * by zero otherwise.
 */
package com.music.bitchord.ui.player

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class AutoplayOffset(
    private val dragging: Boolean,
    private val autoplayDrag: QueueDragState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.translationY = if (dragging) autoplayDrag.renderOffset else 0f
    }
}
