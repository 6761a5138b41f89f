package com.music.bitchord.ui.screens

/** Discord presence statuses, each with its API value, label and description. */
internal enum class DiscordPresenceStatus(val value: String, val label: String, val detail: String) {
    /**
     * The value is the status string sent; label and detail are shown in the picker.
     */
    ONLINE("online", "Online", "Green dot"),
    IDLE("idle", "Idle", "Amber crescent — as if away"),
    DND("dnd", "Do not disturb", "Red dash — suppresses their notifications too"),
}
