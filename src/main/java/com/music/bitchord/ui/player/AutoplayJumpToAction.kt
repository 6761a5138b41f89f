/*
 * A fixed-index callback that calls the jump handler with its stored position.
 */
package com.music.bitchord.ui.player

internal class AutoplayJumpToAction(
    private val onJumpTo: (Int) -> Unit,
    private val at: Int,
) : () -> Unit {
    override fun invoke() = onJumpTo(at)
}
