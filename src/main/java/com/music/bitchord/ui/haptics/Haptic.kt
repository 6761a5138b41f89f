package com.music.bitchord.ui.haptics

/**
 * Everything the app can feel. Call sites name an *intention* — "a tap", "skip
 * next" — and never a vector pattern, so the feel can be retuned in one file.
 */
enum class Haptic {
    /** A nudge: list scrolled to the next section, slider entry. Barely there. */
    Tick,

    /** A tap landing: chip, segment, FAB. */
    Tap,

    /** Choosing something worth noticing: a playlist, an EQ preset. */
    Select,

    /**
     * Toggles pair a weak and a strong beat, strong last for on and first for off.
     */
    ToggleOn,
    ToggleOff,
    /**
     * Skips mirror each other: next rises in strength over three beats, previous falls.
     */
    SkipNext,
    SkipPrevious,

    /** Play / resume. Building up reads as "going". */
    Resume,

    /** Play / pause. Settling down reads as "stopping". */
    Pause,

    /** The mini player opening into the fullscreen player. */
    Expand,
}
