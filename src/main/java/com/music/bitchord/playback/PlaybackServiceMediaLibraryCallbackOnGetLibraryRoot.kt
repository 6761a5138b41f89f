package com.music.bitchord.playback

internal suspend fun warmHomeFeed(service: PlaybackService) {
    // Warms the home feed cache; failures are ignored.
    try {
        // Any exception is swallowed, so opening the library root never fails on feed errors.
        service.cachedHomeFeed()
    } catch (e: Exception) { }
}
