/*
 * Binds one song to the swipe callback, yielding a no-argument action for the row.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class DrillDownSongRowSwipeAction(
    private val onSongSwipe: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() { onSongSwipe(song) }
}
