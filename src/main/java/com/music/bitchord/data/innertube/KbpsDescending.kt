/*
 * Orders StreamResolver.Audio items by kbps, highest first, by swapping the compared arguments.
 */
package com.music.bitchord.data.innertube

import kotlin.comparisons.compareValues

class KbpsDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as StreamResolver.Audio).kbps, (a as StreamResolver.Audio).kbps)
}
