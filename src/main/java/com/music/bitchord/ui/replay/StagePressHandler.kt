/*
 * Turns a press into a hold signal for onHold.
 */
package com.music.bitchord.ui.replay

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

internal class StagePressHandler(
    private val onHold: (Boolean) -> Unit,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        onHold(true)
        // Suspends until release or cancellation; the result is ignored, so onHold(false) follows
        // either way.
        scope.tryAwaitRelease()
        onHold(false)
    }
}
