/*
 * Resolves a data spec's source stream, throwing TimeoutCancellationException after 120 seconds; a
 * null result passes through unchanged.
 */
package com.music.bitchord.playback

import androidx.media3.datasource.DataSpec

import com.music.bitchord.data.sources.SourceStream

import kotlinx.coroutines.withTimeout

internal suspend fun fetchSourceStream(dataSpec: DataSpec): SourceStream? {
    return withTimeout(120_000) {
        resolveSourceStream(dataSpec)
    }
}
