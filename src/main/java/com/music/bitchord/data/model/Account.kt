package com.music.bitchord.data.model

/** The signed-in Google account, from the account menu. */
data class Account(
    val name: String,
    val email: String,
    val thumbnailUrl: String?,
)
