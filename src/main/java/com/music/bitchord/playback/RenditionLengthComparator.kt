package com.music.bitchord.playback

/** Orders renditions by content length, smallest first. */
private class RenditionLengthComparator<T> : Comparator<AudioCache.Rendition> {
    /**
     * Lengths compare with compareValues, which orders null before any value.
     */
    override fun compare(a: AudioCache.Rendition, b: AudioCache.Rendition) =
        compareValues(a.contentLength, b.contentLength)
}
