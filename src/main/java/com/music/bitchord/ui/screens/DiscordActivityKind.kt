package com.music.bitchord.ui.screens

/** Discord activity types, each with its API value, display verb and label. */
internal enum class DiscordActivityKind(val value: String, val verb: String, val label: String) {
    /**
     * The value is what gets sent; verb and label are shown only in the UI.
     */
    LISTENING("listening", "Listening to", "Listening"),
    PLAYING("playing", "Playing", "Playing"),
    WATCHING("watching", "Watching", "Watching"),
    COMPETING("competing", "Competing in", "Competing"),
}
