/*
 * Passes the video id and like status unchanged to Innertube.rate, with no checks.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.LikeStatus

/** Like/dislike a track. */
suspend fun rate(videoId: String, status: LikeStatus) {
    Innertube.rate(videoId, status)
}
