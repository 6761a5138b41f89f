/*
 * Ignores the emitted output PCM mode and asks the service to reconfigure output on every
 * emission.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.settings.OutputPcmMode

internal class OutputModeCollector(
    private val service: PlaybackService,
) : kotlinx.coroutines.flow.FlowCollector<OutputPcmMode> {
    override suspend fun emit(value: OutputPcmMode) = service.requestOutputReconfiguration()
}
