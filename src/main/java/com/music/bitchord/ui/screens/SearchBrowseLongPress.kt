/*
 * Wraps a search row as a no-argument action that hands its browse item to a long-press callback;
 * the row must be a Browse result, or the cast throws.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.SearchResult

internal class SearchBrowseLongPress(
    private val onLongPress: (BrowseItem) -> Unit,
    private val row: SearchResult,
) : () -> Unit {
    override fun invoke() {
        onLongPress((row as SearchResult.Browse).item)
    }
}
