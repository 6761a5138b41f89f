/*
 * Resolves a source stream from the data spec's URI alone, ignoring its position and length.
 */
package com.music.bitchord.playback

import androidx.media3.datasource.DataSpec

import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.SourceStream

internal suspend fun resolveSourceStream(dataSpec: DataSpec): SourceStream? {
    return SourceResolver.resolve(dataSpec.uri)
}
