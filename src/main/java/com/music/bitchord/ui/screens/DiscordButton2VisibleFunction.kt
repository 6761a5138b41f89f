package com.music.bitchord.ui.screens

import com.music.bitchord.data.settings.AppSettings
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AppSettings.setDiscordButton2Visible.
internal class DiscordButton2VisibleFunction(receiver: AppSettings) :
    FunctionReferenceImpl(1, receiver, AppSettings::class.java, "setDiscordButton2Visible", "setDiscordButton2Visible(Z)V", 0),
    Function1<Boolean, Unit> {
    /**
     * Arity 1 and descriptor (Z)V must match setDiscordButton2Visible(Boolean), or reflection on
     * this reference breaks.
     */
    override fun invoke(visible: Boolean) {
        (receiver as AppSettings).setDiscordButton2Visible(visible)
    }
}
