/*
 * Builds a scrobbling snapshot from eleven flows and rebuilds it from their latest values whenever
 * any of them emits.
 */
package com.music.bitchord.playback

class ScrobblingSnapshotFlow(
    private val flows: Array<kotlinx.coroutines.flow.Flow<*>>,
) : kotlinx.coroutines.flow.Flow<PlaybackService.ScrobblingSnapshot> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<PlaybackService.ScrobblingSnapshot>) {
        // Order and types are fixed by position, so a misordered flow makes its cast throw
        // ClassCastException, and fewer than eleven flows fail at indexing; no snapshot is
        // produced until every flow has emitted once.
        kotlinx.coroutines.flow.combine(
            *flows,
            transform = { arr ->
                PlaybackService.ScrobblingSnapshot(
                    lastfmEnabled = arr[0] as Boolean,
                    scrobbleEnabled = arr[1] as Boolean,
                    nowPlaying = arr[2] as Boolean,
                    primaryArtistOnly = arr[3] as Boolean,
                    endpoint = arr[4] as String,
                    apiKey = arr[5] as String,
                    secret = arr[6] as String,
                    sessionKey = arr[7] as String,
                    minDuration = arr[8] as Int,
                    delayPercent = arr[9] as Float,
                    delaySeconds = arr[10] as Int,
                )
            }
        ).collect(collector)
    }
}
