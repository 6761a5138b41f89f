/*
 * Declares the replay story pages; ordered is entries, so declaration order sets the list order.
 */
package com.music.bitchord.ui.replay

enum class ReplayStoryPage {
    INTRO,
    MINUTES,
    ARTISTS,
    SONGS,
    ALBUMS,
    GENRES,
    HABITS,
    SUMMARY,
    ;

    companion object {
        val ordered: List<ReplayStoryPage> = entries
    }
}
