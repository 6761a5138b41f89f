/*
 * Runs one text query against a single music source, passing 12 alongside it.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.MusicSource

suspend fun sourceSearch(source: MusicSource, query: String): List<Song> =
    source.search(query, 12)
