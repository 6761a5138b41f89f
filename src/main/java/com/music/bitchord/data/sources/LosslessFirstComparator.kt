/*
 * Sorts songs whose sourceQuality is exactly "LOSSLESS" ahead of every other song.
 */
package com.music.bitchord.data.sources

import com.music.bitchord.data.model.Song

internal class LosslessFirstComparator<T> : Comparator<Song> {
    /**
     * The swapped arguments rank true, meaning lossless, before false.
     */
    override fun compare(a: Song, b: Song): Int =
        compareValues(b.sourceQuality == "LOSSLESS", a.sourceQuality == "LOSSLESS")
}
