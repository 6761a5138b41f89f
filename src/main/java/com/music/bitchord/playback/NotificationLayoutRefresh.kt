/*
 * Resets the session's notification buttons; a null session makes this a no-op.
 */
package com.music.bitchord.playback

internal suspend fun PlaybackService.refreshNotificationLayout(enabled: Boolean) {
    mediaSession?.setCustomLayout(notificationButtons())
}
