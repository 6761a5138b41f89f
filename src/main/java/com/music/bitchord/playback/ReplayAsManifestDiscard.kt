/*
 * Removes the audio cached for the given uri through AudioCache.discard.
 */
package com.music.bitchord.playback

import android.net.Uri

internal fun discardReplayAudio(uri: Uri) {
    AudioCache.discard(uri)
}
