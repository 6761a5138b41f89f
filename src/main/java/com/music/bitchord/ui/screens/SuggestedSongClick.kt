/*
 * Holds the suggested list and an index fixed at construction, and passes both to onSongClick on
 * each invoke.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

// dispatch `onSongClick` into the suggested list.
internal class SuggestedSongClick(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val suggested: List<Song>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSongClick(suggested, index)
    }
}
