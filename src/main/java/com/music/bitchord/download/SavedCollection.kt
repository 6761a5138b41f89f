package com.music.bitchord.download

import kotlinx.serialization.Serializable

/** An album or playlist downloaded as a whole: its browse [id], title, cover and track ids in order. */
@Serializable
data class SavedCollection(val id: String, val title: String, val thumbnailUrl: String?, val videoIds: List<String>)
