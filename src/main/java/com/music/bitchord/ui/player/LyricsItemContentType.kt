/*
 * Content-type lookup for a lazy lyrics list that gives every line the type null.
 */
package com.music.bitchord.ui.player

import com.music.bitchord.data.lyrics.LyricLine

internal class LyricsItemContentType(
    private val items: List<LyricLine>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
