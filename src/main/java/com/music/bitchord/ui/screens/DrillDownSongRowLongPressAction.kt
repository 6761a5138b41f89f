/*
 * Binds a drill-down row's song to a long-press callback as a no-argument action.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class DrillDownSongRowLongPressAction(
    private val onSongLongPress: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() { onSongLongPress(song) }
}
