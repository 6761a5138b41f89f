package com.music.bitchord.data.settings

/** The PCM format the player hands to the audio output: 16-bit integer, or 32-bit float for hi-res sources. */
enum class OutputPcmMode {
    /**
     * Stored by name, so a renamed constant loads PCM_16BIT.
     */
    PCM_16BIT,
    PCM_FLOAT,
}
