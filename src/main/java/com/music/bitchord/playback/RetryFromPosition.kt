package com.music.bitchord.playback

import com.music.bitchord.data.TrackLog

/**
 * Retry the current item from [position] (ms) by seeking there and preparing again.
 * No-op if the player does not currently hold [mediaId]; records it as the item being retried.
 */
internal fun retryFromPosition(service: PlaybackService, mediaId: String, position: Long) {
    val p = service.player ?: return
    // A retry for an item that is no longer current is dropped, so a late retry cannot restart
    // another track.
    if (p.currentMediaItem?.mediaId != mediaId) return
    TrackLog.d("BitChord", "retrying $mediaId from ${position}ms")
    // This is set before seeking and preparing.
    service.retryingMediaId = mediaId
    p.seekTo(p.currentMediaItemIndex, position)
    p.prepare()
}
