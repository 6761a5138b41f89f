package com.music.bitchord.download

import com.music.bitchord.data.model.Song

/** Reads the lyrics to embed into [track]. */
internal suspend fun lyricsToEmbed(track: Song): LyricsTag.Embeddable =
    LyricsTag.forTrack(track)
