/*
 * Wraps receiver.pickForQuality as a function object with the same type as ExtractStream's select
 * parameter.
 */
package com.music.bitchord.data.innertube

import org.schabi.newpipe.extractor.stream.AudioStream

internal class PickForQualityRef(
    private val receiver: StreamResolver,
) : (List<Pair<Int, AudioStream>>) -> AudioStream? {
    override fun invoke(candidates: List<Pair<Int, AudioStream>>): AudioStream? =
        receiver.pickForQuality(candidates)
}
