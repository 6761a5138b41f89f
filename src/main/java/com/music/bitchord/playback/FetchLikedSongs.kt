package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

// Tries the liked playlist ids in turn, then a library playlist that looks like it, then liked videos.
internal suspend fun fetchLikedSongs(): List<Song>? {
    // An empty result counts as a miss, so the next source is tried.
    val primary = YtMusicRepository.browseSongs("VLLM").getOrNull()?.songs
        ?.takeIf { it.isNotEmpty() }
    if (primary != null) return primary
    // A failed browse counts as a miss, the same as an empty one.
    val secondary = YtMusicRepository.browseSongs("LM").getOrNull()?.songs
        ?.takeIf { it.isNotEmpty() }
    if (secondary != null) return secondary
    // Takes the first library playlist whose browse id is VLLM or whose title contains liked in
    // any case.
    val liked = YtMusicRepository.libraryPlaylists().getOrNull()
        ?.firstOrNull { it.browseId == "VLLM" || it.title.contains("liked", ignoreCase = true) }
    // Unlike the first two sources, an empty list here is returned as is.
    val tertiary = liked?.browseId?.let { YtMusicRepository.browseSongs(it).getOrNull()?.songs }
    if (tertiary != null) return tertiary
    // Last resort; a failure here yields null rather than an empty list.
    return YtMusicRepository.browseSongs("FEmusic_liked_videos").getOrNull()?.songs
}
