package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.Song

/**
 * YouTube "Radio": the queue of songs that follows [videoId], read from the
 * InnerTube /next response by [InnertubeParser.parseWatchQueue].
 */
suspend fun radio(videoId: String): List<Song> =
    InnertubeParser.parseWatchQueue(Innertube.next(videoId))
