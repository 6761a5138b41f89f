/*
 * Sorts downloaded collections by title, ignoring case by lowercasing both titles before comparing
 * them.
 */
package com.music.bitchord.download

internal class DownloadedCollectionTitleComparator : Comparator<DownloadedCollection> {
    override fun compare(a: DownloadedCollection, b: DownloadedCollection): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
