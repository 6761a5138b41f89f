/*
 * Names each Discord dialog: token, status, activity type and name, two buttons.
 */
package com.music.bitchord.ui.screens

internal enum class DiscordDialog {
    TOKEN,
    STATUS,
    ACTIVITY_TYPE,
    ACTIVITY_NAME,
    BUTTON_1,
    BUTTON_2,
}
