package com.music.bitchord.data.model

/** Who can see a new playlist; the names are InnerTube's privacy status values. */
enum class PlaylistPrivacy {
    /**
     * Constant names double as InnerTube values, so keep their spelling.
     */
    PUBLIC,
    UNLISTED,
    PRIVATE,
}
