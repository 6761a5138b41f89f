/*
 * One artist entry, whose id or name, when absent, decodes to an empty string.
 */
package com.music.bitchord.data.jiosaavn

import kotlinx.serialization.Serializable

@Serializable
data class RawArtistMapItem(

    val id: String = "",

    val name: String = ""
)
