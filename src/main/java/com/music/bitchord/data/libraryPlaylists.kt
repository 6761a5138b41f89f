package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.ShelfItem

/** The playlists shelf items for the library. */
suspend fun libraryPlaylists(): List<ShelfItem> =
    InnertubeParser.parseLibraryItems(Innertube.browse("FEmusic_liked_playlists"))
