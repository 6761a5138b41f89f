/*
 * Submits one finished ListenBrainz listen for the previous track, using the current
 * primary-artist-only setting.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.scrobbling.ListenBrainzManager
import com.music.bitchord.data.settings.AppSettings

/** Submits the last played track to ListenBrainz as a finished listen ending now. */
internal suspend fun submitLastListen(
    lbToken: String,
    lastSong: Song,
    lastStart: Long,
    lastDuration: Long?
) {
    val primaryOnly = AppSettings.listenBrainzPrimaryArtistOnly.value
    // The end time is the moment of this call, so it must run when the listen ends, not later.
    ListenBrainzManager.submitFinished(
        userToken = lbToken,
        song = lastSong,
        startedAtMs = lastStart,
        endedAtMs = System.currentTimeMillis(),
        knownDurationMs = lastDuration,
        primaryArtistOnly = primaryOnly
    )
}
