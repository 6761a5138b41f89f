package com.music.bitchord.playback

import androidx.media3.common.MediaItem

internal fun PlaybackService.replayAsManifestSeek(
    mediaId: String,
    declared: MediaItem,
    position: Long,
) {
    // Without a player this does nothing.
    val p = player ?: return
    // Only act if the same item is still playing.
    if (p.currentMediaItem?.mediaId != mediaId) return
    // Swap in the declared item, seek back to the saved position and prepare again.
    p.replaceMediaItem(p.currentMediaItemIndex, declared)
    // The replace leaves the index unchanged, so this seek lands on the declared item.
    p.seekTo(p.currentMediaItemIndex, position)
    p.prepare()
}
