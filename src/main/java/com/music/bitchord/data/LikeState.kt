package com.music.bitchord.data

import com.music.bitchord.data.model.LikeStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Like statuses known on this device, by video id: the ones the listener set here and the liked
 * songs seeded from the library. They win over what a screen last loaded from the server.
 */
object LikeState {
    private val _overrides = MutableStateFlow<Map<String, LikeStatus>>(emptyMap())
    val overrides: StateFlow<Map<String, LikeStatus>> = _overrides

    fun set(videoId: String, status: LikeStatus) {
        // A later status for the same id replaces the earlier one.
        _overrides.update { it + (videoId to status) }
    }

    /** Marks [videoIds] liked, except those whose status was already set here. */
    fun seedLiked(videoIds: Set<String>) {
        // The right-hand map wins, so statuses set here survive: {a: DISLIKE} seeded with {a, b}
        // gives {a: DISLIKE, b: LIKE}.
        _overrides.update { current -> videoIds.associateWith { LikeStatus.LIKE } + current }
    }

    /** Forgets every status, as the account they belong to changes. */
    fun clear() {
        _overrides.value = emptyMap()
    }
}
