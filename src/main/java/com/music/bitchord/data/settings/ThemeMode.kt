package com.music.bitchord.data.settings

/** The app theme: follow the system, or always light / dark. */
enum class ThemeMode {
    /**
     * Stored by name, so a renamed constant loads SYSTEM.
     */
    SYSTEM,
    LIGHT,
    DARK,
}
