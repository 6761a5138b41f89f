package com.music.bitchord.ui.screens

import com.music.bitchord.data.settings.AppSettings

// Bound reference to AppSettings.setDiscordButton2Visible.
internal class DiscordButton2VisibleFunction(private val receiver: AppSettings) :
    Function1<Boolean, Unit> {
    /** Stores the switch's new value. */
    override fun invoke(visible: Boolean) {
        receiver.setDiscordButton2Visible(visible)
    }
}
