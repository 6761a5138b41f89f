/*
 * Resolves a track by handing the id and request to stream unchanged.
 */
package com.music.bitchord.data.sources

internal suspend fun MusicSource.resolveStream(trackId: String, request: StreamRequest): SourceStream? =
    stream(trackId, request)
