/*
 * Resolves a video id with StreamResolver.resolve, turning any thrown exception into a failed
 * Result.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.innertube.StreamResolver

private suspend fun resolveFallback(videoId: String): Result<String> = runCatching { StreamResolver.resolve(videoId) }
