package com.music.bitchord.playback

import android.net.Uri

/** Drops the cached bytes for [uri]. */
internal fun discardAudioCache(uri: Uri) = AudioCache.discard(uri)
