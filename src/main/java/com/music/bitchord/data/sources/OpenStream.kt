/*
 * Passes the track id and request straight to this source's stream call.
 */
package com.music.bitchord.data.sources

internal suspend fun MusicSource.openStream(trackId: String, request: StreamRequest): SourceStream? =
    stream(trackId, request)
