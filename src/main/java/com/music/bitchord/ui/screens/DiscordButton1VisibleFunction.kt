package com.music.bitchord.ui.screens

import com.music.bitchord.data.settings.AppSettings
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AppSettings.setDiscordButton1Visible.
internal class DiscordButton1VisibleFunction(receiver: AppSettings) :
    FunctionReferenceImpl(1, receiver, AppSettings::class.java, "setDiscordButton1Visible", "setDiscordButton1Visible(Z)V", 0),
    Function1<Boolean, Unit> {
    /**
     * Arity 1 and descriptor (Z)V must match setDiscordButton1Visible(Boolean), or reflection on
     * this reference breaks.
     */
    override fun invoke(visible: Boolean) {
        (receiver as AppSettings).setDiscordButton1Visible(visible)
    }
}
