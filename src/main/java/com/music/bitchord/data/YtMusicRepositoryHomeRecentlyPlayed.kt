/*
 * Delegates to YtMusicRepository.recentlyPlayed; the shelf may be null.
 */
package com.music.bitchord.data

import com.music.bitchord.data.model.HomeShelf

internal suspend fun homeRecentlyPlayedCall(): HomeShelf? = YtMusicRepository.recentlyPlayed()
