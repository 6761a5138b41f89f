package com.music.bitchord.playback

import kotlinx.coroutines.flow.Flow

/** Creates the array that holds the latest value of each combined flow. */
internal class CombineArrayFactory(private val flows: Array<Flow<*>>) : () -> Array<Any?> {
    /**
     * One null slot per flow, so index i always matches flows[i].
     */
    override fun invoke(): Array<Any?> = arrayOfNulls(flows.size)
}
