package com.music.bitchord.data

import com.music.bitchord.data.model.HomeShelf

/**
 * Delegates to YtMusicRepository.recentlyPlayed, returning a single shelf.
 */
private suspend fun homeRecentlyPlayedCall(): HomeShelf = YtMusicRepository.recentlyPlayed()
