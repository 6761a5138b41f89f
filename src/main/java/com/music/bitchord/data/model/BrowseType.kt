package com.music.bitchord.data.model

/** What a browse id opens. */
enum class BrowseType {
    /**
     * Used both for search rows and for pages on the detail stack.
     */
    ALBUM,
    ARTIST,
    PLAYLIST,
}
