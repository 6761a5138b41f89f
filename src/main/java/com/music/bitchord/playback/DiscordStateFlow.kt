/*
 * Combines the given flows and passes their latest values to emitCombined whenever any source
 * emits, starting only once all have emitted.
 */
package com.music.bitchord.playback

class DiscordStateFlow(
    private val flows: Array<kotlinx.coroutines.flow.Flow<*>>,
) : kotlinx.coroutines.flow.Flow<List<Any?>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Any?>>) {
        kotlinx.coroutines.flow.combineTransform(*flows) { emitCombined(it) }.collect(collector)
    }
}
