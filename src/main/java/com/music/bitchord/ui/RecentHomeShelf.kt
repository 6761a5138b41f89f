package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.HomeShelf

/** The recently-played Home shelf, as returned by the repository. */
suspend fun recentHomeShelf(): Result<HomeShelf?> =
    YtMusicRepository.homeRecentlyPlayed()
