/*
 * A callback that forwards each drag delta unchanged to the captured QueueDragState.
 */
package com.music.bitchord.ui.player

internal class AutoplayOnDragRef(
    private val autoplayDrag: QueueDragState,
) : (Float) -> Unit {
    override fun invoke(delta: Float) = autoplayDrag.onDrag(delta)
}
