package com.music.bitchord.data.model

/** Whether the listener is subscribed to the artist channel [channelId]. */
data class SubscriptionState(
    val channelId: String,
    val subscribed: Boolean,
)
