package com.music.bitchord.playback

/** Returns the token only while enabled and when it isn't blank. */
internal fun discordTokenIfEnabled(token: String, enabled: Boolean): String? =
    token.takeIf { enabled && it.isNotBlank() }
