package com.music.bitchord.data

import com.music.bitchord.data.model.Song

// ── Library: liked songs ─────────────────────────────────────────────────────
internal suspend fun fetchLikedSongsOrEmpty(): List<Song> =
    try { YtMusicRepository.songsPaged("FEmusic_liked_videos") } catch (t: Throwable) { emptyList() }
