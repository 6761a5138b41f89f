/*
 * Pushes rebuilt notification buttons to the media session; does nothing while no session exists.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.model.LikeStatus

internal suspend fun PlaybackService.refreshNotificationLayoutForLikes(
    likes: Map<String, LikeStatus>
) {
    mediaSession?.setCustomLayout(notificationButtons())
}
