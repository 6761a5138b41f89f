package com.music.bitchord.download

import com.music.bitchord.data.sources.StreamFormat

/**
 * The badge Downloads shows for a stream, or null when there is nothing to
 * call out.
 */
internal fun StreamFormat.downloadBadge(): String? = when {
    // Atmos is checked first, so a stream that is both Atmos and FLAC shows DOLBY.
    isDolbyAtmos -> "DOLBY"
    // Both spellings of the FLAC codec name are accepted.
    codec.equals("flac", ignoreCase = true) || codec.equals("x-flac", ignoreCase = true) -> "FLAC"
    else -> null
}
