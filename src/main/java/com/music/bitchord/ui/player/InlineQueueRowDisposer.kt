/*
 * Ends a drag that is still held when the row leaves composition, reading the end callback through
 * State so the latest one runs.
 */
package com.music.bitchord.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class InlineQueueRowDisposer(
    private val held: State<Boolean>,
    private val endDrag: State<() -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        if (held.value) {
            endDrag.value.invoke()
        }
    }
}
