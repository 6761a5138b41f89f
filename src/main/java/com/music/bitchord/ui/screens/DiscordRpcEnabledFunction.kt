package com.music.bitchord.ui.screens

import com.music.bitchord.data.settings.AppSettings

// Bound reference to AppSettings.setDiscordRpcEnabled.
internal class DiscordRpcEnabledFunction(private val receiver: AppSettings) :
    Function1<Boolean, Unit> {
    /** Stores the switch's new value. */
    override fun invoke(enabled: Boolean) {
        receiver.setDiscordRpcEnabled(enabled)
    }
}
