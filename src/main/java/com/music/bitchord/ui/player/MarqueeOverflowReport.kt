package com.music.bitchord.ui.player

/**
 * Forwards the overflow flag to the callback unchanged.
 */
private fun reportMarqueeOverflow(onOverflowChange: (Boolean) -> Unit, overflowing: Boolean) {
    onOverflowChange(overflowing)
}
