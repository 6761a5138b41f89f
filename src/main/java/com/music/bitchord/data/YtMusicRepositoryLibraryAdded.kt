package com.music.bitchord.data

import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CancellationException

// ── Library: added songs ─────────────────────────────────────────────────────
internal suspend fun addedSongsOrEmpty(): List<Song> =
    try { YtMusicRepository.songsPaged("FEmusic_liked_videos") } catch (c: CancellationException) { throw c } catch (t: Throwable) { emptyList() }
