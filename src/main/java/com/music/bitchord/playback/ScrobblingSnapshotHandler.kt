/*
 * Tears down the scrobble manager when scrobbling cannot run; otherwise it configures LastFM,
 * reuses or creates the manager, copies the snapshot settings onto it, and reports current
 * playback.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.scrobbling.LastFM
import com.music.bitchord.data.scrobbling.ScrobbleManager
import com.music.bitchord.data.settings.AppSettings

internal fun PlaybackService.applyScrobblingSnapshot(snap: PlaybackService.ScrobblingSnapshot) {
    // Global availability, both toggles and all three non-blank credentials are required.
    val enabled = AppSettings.scrobblingAvailable && snap.lastfmEnabled && snap.scrobbleEnabled &&
        snap.sessionKey.isNotBlank() && snap.apiKey.isNotBlank() && snap.secret.isNotBlank()
    if (!enabled) {
        scrobbleManager?.destroy()
        scrobbleManager = null
        return
    }

    // A blank endpoint falls back to the default Last.fm API URL.
    val endpoint = snap.endpoint.ifBlank { "https://ws.audioscrobbler.com/2.0/" }
    LastFM.configure(endpoint, snap.apiKey, snap.secret, snap.sessionKey)

    val mgr = scrobbleManager ?: ScrobbleManager(scope).also { scrobbleManager = it }
    mgr.minSongDuration = snap.minDuration
    mgr.scrobbleDelayPercent = snap.delayPercent
    mgr.scrobbleDelaySeconds = snap.delaySeconds
    mgr.useNowPlaying = snap.nowPlaying
    mgr.usePrimaryArtistOnly = snap.primaryArtistOnly

    // Only active playback is pushed to the manager, and a duration of zero or less is passed as
    // null.
    val p = player ?: return
    if (!p.isPlaying) return
    mgr.onPlayerStateChanged(
        true,
        p.currentMediaItem?.toSong(),
        if (p.duration > 0) p.duration else null,
    )
}
