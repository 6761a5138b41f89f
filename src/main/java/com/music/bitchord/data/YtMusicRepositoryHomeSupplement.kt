/*
 * Loads shelves for a browse ID via YtMusicRepository.shelvesOf.
 */
package com.music.bitchord.data

import com.music.bitchord.data.model.HomeShelf

internal suspend fun homeSupplementCall(browseId: String): List<HomeShelf> = YtMusicRepository.shelvesOf(browseId)
