/*
 * Sets browsing to true as soon as a drag starts on the lyrics panel. Other interactions, drag
 * stops included, leave it unchanged, and nothing here sets it back to false.
 */
package com.music.bitchord.ui.player

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class LyricsPanelInteractionCollector(
    private val browsing: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) browsing.value = true
    }
}
