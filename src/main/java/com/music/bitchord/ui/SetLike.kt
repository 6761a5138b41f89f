package com.music.bitchord.ui

import com.music.bitchord.data.LikeState
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.LikeStatus

/** Rate a track on the server. A failure rolls LikeState back to the previous status
 *  silently. On success the library is marked stale, a track that is no longer liked is
 *  dropped from the liked lists, and an unliked track is forgotten from the library. */
suspend fun MainViewModel.setLike(videoId: String, status: LikeStatus, previous: LikeStatus) {
    YtMusicRepository.rate(videoId, status).onFailure {
        // Restores the status held before this rating, keeping LikeState in step with the server.
        LikeState.set(videoId, previous)
    }.onSuccess {
        libraryStale = true
        // Dislike or neutral both leave the liked lists.
        if (status != LikeStatus.LIKE) dropFromLikedLists(videoId)
        // Only a track that was liked and is now neutral leaves the library.
        if (previous == LikeStatus.LIKE && status == LikeStatus.INDIFFERENT) {
            forgetFromLibrary(videoId)
        }
    }
}
