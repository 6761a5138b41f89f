package com.music.bitchord.playback

/** Returns the text only while enabled and when it isn't blank. */
internal fun presenceTextIfActive(text: String, progressBarOn: Boolean): String? =
    text.takeIf { progressBarOn && it.isNotBlank() }
