package com.music.bitchord.ui.screens

import com.music.bitchord.data.settings.AppSettings

// Bound reference to AppSettings.setDiscordUseDetails.
internal class DiscordUseDetailsFunction(private val receiver: AppSettings) :
    Function1<Boolean, Unit> {
    /** Stores the switch's new value. */
    override fun invoke(enabled: Boolean) {
        receiver.setDiscordUseDetails(enabled)
    }
}
