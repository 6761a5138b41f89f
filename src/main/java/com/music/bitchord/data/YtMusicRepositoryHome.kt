/*
 * Browses home once and builds a HomeFeed from parseHome and continuationToken applied to the same
 * response.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.HomeFeed

internal suspend fun homeCall(): HomeFeed {
    val json = Innertube.browse("FEmusic_home")
    return HomeFeed(InnertubeParser.parseHome(json), InnertubeParser.continuationToken(json))
}
