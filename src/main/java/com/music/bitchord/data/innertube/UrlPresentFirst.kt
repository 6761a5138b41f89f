/*
 * Puts Audio items with a url first: if a has a url and b does not, compareValues(false, true) is
 * negative.
 */
package com.music.bitchord.data.innertube

import kotlin.comparisons.compareValues

class UrlPresentFirst<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as StreamResolver.Audio).url != null, (a as StreamResolver.Audio).url != null)
}
