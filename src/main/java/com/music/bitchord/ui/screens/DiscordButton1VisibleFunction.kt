package com.music.bitchord.ui.screens

import com.music.bitchord.data.settings.AppSettings

// Bound reference to AppSettings.setDiscordButton1Visible.
internal class DiscordButton1VisibleFunction(private val receiver: AppSettings) :
    Function1<Boolean, Unit> {
    /** Stores the switch's new value. */
    override fun invoke(visible: Boolean) {
        receiver.setDiscordButton1Visible(visible)
    }
}
