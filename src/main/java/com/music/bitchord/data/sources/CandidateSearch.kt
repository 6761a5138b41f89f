/*
 * Runs this source's search for the query, passing a fixed 15 and the caller's waitForAll flag.
 */
package com.music.bitchord.data.sources

import com.music.bitchord.data.model.Song

internal suspend fun MusicSource.candidateSearch(query: String, waitForAll: Boolean): List<Song> =
    search(query, 15, waitForAll)
