package com.music.bitchord.download

import com.music.bitchord.data.model.Song

/** Reads the lyrics to embed into [track]. */
internal suspend fun transferEmbeddable(track: Song): LyricsTag.Embeddable =
    LyricsTag.forTrack(track)
