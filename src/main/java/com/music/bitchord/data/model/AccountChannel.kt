package com.music.bitchord.data.model

/**
 * One channel (the personal one or a brand account) the signed-in listener can use; [pageId] is
 * null for the personal channel.
 */
data class AccountChannel(
    val name: String,
    val handle: String?,
    val thumbnailUrl: String?,
    val pageId: String?,
    val selected: Boolean,
)
