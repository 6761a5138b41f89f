/*
 * A fixed-index callback that calls the remove handler with its stored position.
 */
package com.music.bitchord.ui.player

internal class AutoplayRemoveAction(
    private val onRemove: (Int) -> Unit,
    private val at: Int,
) : () -> Unit {
    override fun invoke() = onRemove(at)
}
