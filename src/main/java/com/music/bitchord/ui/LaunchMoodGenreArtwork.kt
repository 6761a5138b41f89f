/*
 * Starts one coroutine per item across all sections, with every coroutine sharing one limiter that
 * caps how many artwork fetches run at once.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.model.MoodGenreSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal fun MainViewModel.launchMoodGenreArtwork(
    scope: CoroutineScope,
    sections: List<MoodGenreSection>,
    limiter: Semaphore,
) {
    sections
        .flatMap { it.items }
        .forEach { item ->
            scope.launch {
                fetchMoodGenreArtwork(limiter, item)
            }
        }
}
