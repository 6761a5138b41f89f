// Stand-in for the Kizzy library's presence entities (not served by any registry): the PRESENCE_UPDATE
// data and the activity it shows.
package com.my.kizzy.gateway.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The PRESENCE_UPDATE data; an empty [activities] list clears what is shown. */
@Serializable
data class Presence(
    val activities: List<Activity> = emptyList(),
    val status: String = "online",
    val afk: Boolean = false,
    val since: Long = 0,
)

/** One activity: [type] 0 playing, 2 listening, 3 watching, 5 competing. */
@Serializable
data class Activity(
    val name: String,
    val type: Int,
    val details: String? = null,
    val state: String? = null,
    val timestamps: Timestamps? = null,
    val buttons: List<String>? = null,
    val metadata: Metadata? = null,
)

/** Start and end of the activity, in Unix milliseconds. */
@Serializable
data class Timestamps(val start: Long, val end: Long? = null)

/** The links behind the activity's buttons, in button order. */
@Serializable
data class Metadata(@SerialName("button_urls") val buttonUrls: List<String>)
