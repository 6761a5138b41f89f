package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.HomeFeed

/**
 * Follow a home continuation [token] for more shelves. Reuses
 * [Innertube.browseContinuation] and returns the parsed shelves plus the next
 * continuation token.
 */
suspend fun moreHome(token: String): HomeFeed {
    // Shelves and the next token are parsed from this same response, so the token always continues
    // from the page just returned.
    val json = Innertube.browseContinuation(token)
    return HomeFeed(
        shelves = InnertubeParser.parseHomeContinuation(json),
        continuation = InnertubeParser.continuationToken(json),
    )
}
