package com.music.bitchord.data.lyrics

/** The lyrics providers the user can enable and order; [label] names the provider in "Lyrics by". */
enum class LyricsSource(val label: String) {
    /**
     * The order of these constants is not the asking order; the caller's order list decides that.
     */
    LRCLIB("LRCLIB"),
    NETEASE("NetEase Cloud Music"),
    GENIUS("Genius"),
}
