package com.music.bitchord.data.model

/** The search category; [params] is the InnerTube search filter for it (null: no filter). */
enum class SearchFilter(val params: String?) {
    /**
     * ALL sends no filter, the unfiltered search that has a top result card.
     */
    ALL(null),
    SONGS("EgWKAQIIAWoMEA4QChADEAQQCRAF"),
    VIDEOS("EgWKAQIQAWoMEA4QChADEAQQCRAF"),
    ALBUMS("EgWKAQIYAWoMEA4QChADEAQQCRAF"),
    ARTISTS("EgWKAQIgAWoMEA4QChADEAQQCRAF"),
    PLAYLISTS("EgWKAQIoAWoMEA4QChADEAQQCRAF"),
}
