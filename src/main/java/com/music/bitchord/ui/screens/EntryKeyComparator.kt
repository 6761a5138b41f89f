/*
 * Orders map entries by their String keys ignoring case, so "apple" sorts before "Banana";
 * elements that are not entries throw ClassCastException.
 */
package com.music.bitchord.ui.screens

import java.util.Comparator
import java.util.Locale

class EntryKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            ((a as Map.Entry<*, *>).key as String).lowercase(Locale.ROOT),
            ((b as Map.Entry<*, *>).key as String).lowercase(Locale.ROOT),
        )
}
