package com.music.bitchord.playback

import com.music.bitchord.data.innertube.StreamResolver

/** Where the audio cache fills a YouTube track's bytes from (its bytes are cached under the video id). */
object FileStreamCache {
    /** The stream URL of [videoId]: the resolver's cached one while fresh, else one resolved now. */
    suspend fun youtubeStreamUri(videoId: String): String = StreamResolver.resolve(videoId)
}
