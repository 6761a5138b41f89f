package com.music.bitchord.playback

import com.music.bitchord.data.sources.SourceStream

/** Asks [QualityUpgrade] again for a better copy of the track. */
internal suspend fun PlaybackService.betterCopyLookup(videoId: String, timeSeconds: Int?): SourceStream? =
    QualityUpgrade.lookAgain(videoId, timeSeconds)
