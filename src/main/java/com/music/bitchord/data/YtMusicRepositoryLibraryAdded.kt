package com.music.bitchord.data

import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CancellationException

// ── Library: liked songs ─────────────────────────────────────────────────────
internal suspend fun fetchLikedSongsOrEmpty(): List<Song> =
    try { YtMusicRepository.songsPaged("FEmusic_liked_videos") } catch (c: CancellationException) { throw c } catch (t: Throwable) { emptyList() }
