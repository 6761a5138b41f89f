package com.music.bitchord.ui

import com.music.bitchord.data.LikeState
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.LikeStatus

suspend fun MainViewModel.loadSongMenu(videoId: String) {
    // A failed lookup leaves the previous menu in place.
    val menu = YtMusicRepository.songMenu(videoId).getOrNull() ?: return
    _songMenu.value = menu
    // Adopt the server's like status unless a local override already exists for this track.
    val likeStatus = menu.likeStatus
    // INDIFFERENT from the server is not adopted, so it never overwrites a local like state.
    if (likeStatus != null && likeStatus != LikeStatus.INDIFFERENT &&
        !LikeState.overrides.value.containsKey(videoId)
    ) {
        LikeState.set(videoId, likeStatus)
    }
}
