/*
 * Holds the decoded primary_artists list; when that key is absent, decoding falls back to an empty
 * list.
 */
package com.music.bitchord.data.jiosaavn

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RawArtistMap(

    @SerialName("primary_artists")
    val primaryArtists: List<RawArtistMapItem> = emptyList()
)
