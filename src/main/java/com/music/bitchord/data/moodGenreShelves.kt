package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.HomeShelf

/** The shelves for one mood/genre page ([browseId] + [params]). */
suspend fun moodGenreShelves(browseId: String, params: String): List<HomeShelf> =
    InnertubeParser.parseHome(Innertube.browse(browseId, params))
