package com.music.bitchord.download

/** Case-insensitive title order for the downloaded collections. */
internal class SavedCollectionTitleComparator : Comparator<SavedCollection> {
    /**
     * Titles that differ only in case compare equal, so their relative order depends on a stable
     * sort.
     */
    override fun compare(a: SavedCollection, b: SavedCollection): Int =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
