package com.music.bitchord.playback

/**
 * Hands [mediaId] to [PlaybackService.skipPastUnplayable] with the failure [reason].
 */
internal fun skipUnplayable(service: PlaybackService, mediaId: String, reason: String) {
    // The failure reason is passed along unchanged for the service to act on.
    service.skipPastUnplayable(mediaId, reason)
}
