package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** Follow a continuation [token] for more songs of the same paged source. */
suspend fun moreSongs(token: String): YtMusicRepository.SongPage =
    YtMusicRepository.pageOf(Innertube.browseContinuation(token))
