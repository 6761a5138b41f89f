/*
 * Requests output reconfiguration on every emitted Boolean, whatever its value.
 */
package com.music.bitchord.playback

private class ReconfigureOutputCollector(
    private val service: PlaybackService,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = service.requestOutputReconfiguration()
}
