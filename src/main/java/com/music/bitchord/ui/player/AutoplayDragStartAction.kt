/*
 * A fixed-key callback that hands its stored key to QueueDragState.onDragStart.
 */
package com.music.bitchord.ui.player

internal class AutoplayDragStartAction(
    private val autoplayDrag: QueueDragState,
    private val key: String,
) : () -> Unit {
    override fun invoke() = autoplayDrag.onDragStart(key)
}
