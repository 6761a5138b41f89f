/*
 * The viewport counts as visible only when at least one item is visible; zero or negative counts
 * give false.
 */
package com.music.bitchord.ui.player

internal fun isLyricsViewportVisible(visibleCount: Int): Boolean = visibleCount > 0
