package com.music.bitchord.playback

import androidx.media3.datasource.DataSpec
import com.music.bitchord.data.sources.SourceResolver

/**
 * Resolves [videoId] via [PlaybackService.resolveWithModulePriority], using the target
 * taken from the [dataSpec] uri.
 */
internal suspend fun resolveTrack(
    service: PlaybackService,
    videoId: String,
    dataSpec: DataSpec
): PlaybackService.Resolved {
    // The resolve target is read from the uri of the request being served, so each request
    // resolves against its own target.
    return service.resolveWithModulePriority(videoId, SourceResolver.targetIn(dataSpec.uri))
}
