package com.music.bitchord.ui.screens

import com.music.bitchord.data.settings.AppSettings
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AppSettings.setDiscordRpcEnabled.
internal class DiscordRpcEnabledFunction(receiver: AppSettings) :
    FunctionReferenceImpl(1, receiver, AppSettings::class.java, "setDiscordRpcEnabled", "setDiscordRpcEnabled(Z)V", 0),
    Function1<Boolean, Unit> {
    /**
     * Arity 1 and descriptor (Z)V must match setDiscordRpcEnabled(Boolean), or reflection on this
     * reference breaks.
     */
    override fun invoke(enabled: Boolean) {
        (receiver as AppSettings).setDiscordRpcEnabled(enabled)
    }
}
