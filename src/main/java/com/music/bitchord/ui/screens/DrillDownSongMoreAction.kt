/*
 * Binds one song to the more callback as a no-argument action.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class DrillDownSongMoreAction(
    private val more: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() { more(song) }
}
