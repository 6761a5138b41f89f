package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser

/**
 * Whether the signed-in user owns [browseId] (a YouTube Music playlist), as
 * parsed from the playlist's browse response.
 */
suspend fun playlistOwned(browseId: String): Boolean =
    InnertubeParser.parsePlaylistOwned(Innertube.browse(browseId))
