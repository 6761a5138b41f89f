/*
 * Passes a marquee's overflow flag unchanged to the callback.
 */
package com.music.bitchord.ui.player

internal fun reportMarqueeOverflow(onOverflowChange: (Boolean) -> Unit, overflowing: Boolean) {
    onOverflowChange(overflowing)
}
