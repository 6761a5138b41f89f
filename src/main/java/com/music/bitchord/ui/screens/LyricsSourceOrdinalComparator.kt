/*
 * Orders lyrics sources by their enum declaration order.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.lyrics.LyricsSource

internal class LyricsSourceOrdinalComparator : Comparator<LyricsSource> {
    /**
     * Constants declared earlier sort first.
     */
    override fun compare(
        a: LyricsSource,
        b: LyricsSource,
    ): Int = compareValues(a.ordinal, b.ordinal)
}
