package com.music.bitchord.data.jiosaavn

fun prioritizeExplicit(
    songs: List<RawSongItem>
): List<RawSongItem> {

    // The sort is stable, so songs keep their input order within the explicit and clean groups.
    return songs.sortedWith(compareBy { song ->

        // Explicit songs sort before clean ones
        !song.isExplicit
    })
}
