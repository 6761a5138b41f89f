/*
 * A callback that forwards a drag end to the captured QueueDragState with no arguments.
 */
package com.music.bitchord.ui.player

internal class AutoplayOnDragEndRef(
    private val autoplayDrag: QueueDragState,
) : () -> Unit {
    override fun invoke() = autoplayDrag.onDragEnd()
}
