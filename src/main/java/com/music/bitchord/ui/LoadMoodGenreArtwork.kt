/*
 * Fetches artwork for every item, at most four at a time, and returns only after all fetches
 * finish.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.model.MoodGenreSection
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun MainViewModel.loadMoodGenreArtwork(sections: List<MoodGenreSection>) {
    coroutineScope {
        launchMoodGenreArtwork(this, sections, Semaphore(permits = 4))
    }
}
