package com.music.bitchord.data.model

/** One row of search results. */
sealed class SearchResult {
    /** The top result card of an unfiltered search. */
    data class TopTrack(val song: Song) : SearchResult()

    /** A playable track row. */
    data class Track(val song: Song) : SearchResult()

    /** An album, artist or playlist row. */
    data class Browse(val item: BrowseItem) : SearchResult()
}
