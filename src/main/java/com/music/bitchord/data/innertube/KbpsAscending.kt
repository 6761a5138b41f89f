/*
 * Orders StreamResolver.Audio items by kbps, lowest first; each element must be an Audio.
 */
package com.music.bitchord.data.innertube

import kotlin.comparisons.compareValues

class KbpsAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as StreamResolver.Audio).kbps, (b as StreamResolver.Audio).kbps)
}
