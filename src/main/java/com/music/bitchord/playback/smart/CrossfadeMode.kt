package com.music.bitchord.playback.smart

/** Which crossfade engine playback runs: the standard fade or smart mix. */
enum class CrossfadeMode {
    /**
     * Reordering these entries changes their ordinals.
     */
    STANDARD,
    SMART,
}
