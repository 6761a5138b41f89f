/*
 * Adapts a key function of index and line into the index-only key lookup a lazy list takes.
 */
package com.music.bitchord.ui.player

import com.music.bitchord.data.lyrics.LyricLine

internal class LyricsItemKey(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
