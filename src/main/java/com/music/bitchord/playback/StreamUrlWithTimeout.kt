package com.music.bitchord.playback

import kotlinx.coroutines.withTimeout

/**
 * Resolves the stream url for [videoId], giving up after 120s.
 */
internal suspend fun streamUrlWithTimeout(videoId: String): String? =
    withTimeout(120_000) { fetchStreamUrl(videoId) }
