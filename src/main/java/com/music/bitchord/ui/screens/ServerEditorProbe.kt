/*
 * Runs the supplied probe on a candidate config, stores the returned health in the result state,
 * then clears the testing flag.
 */
package com.music.bitchord.ui.screens

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.sources.SourceConfig
import com.music.bitchord.data.sources.SourceHealth

internal suspend fun probeServerEditor(
    probe: suspend (SourceConfig) -> SourceHealth,
    candidate: SourceConfig,
    serverEditorResult: MutableState<SourceHealth?>,
    serverEditorTesting: MutableState<Boolean>,
) {
    serverEditorResult.value = probe(candidate)
    // Cleared only after the result is stored.
    serverEditorTesting.value = false
}
