package com.music.bitchord.download

import com.music.bitchord.data.model.Song

/** Reads the artwork to embed into [track]. */
internal suspend fun artworkToEmbed(track: Song): MediaTagger.Artwork? =
    MediaTagger.artworkFor(track)
