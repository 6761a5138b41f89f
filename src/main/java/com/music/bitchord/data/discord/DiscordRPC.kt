package com.music.bitchord.data.discord

import android.content.Context
import com.music.bitchord.data.model.Song
import com.my.kizzy.gateway.entities.Activity
import com.my.kizzy.gateway.entities.Metadata
import com.my.kizzy.gateway.entities.Presence
import com.my.kizzy.gateway.entities.Timestamps
import com.my.kizzy.rpc.KizzyRPC

/**
 * The playing song as Discord rich presence for the account of [token]. [close] clears the presence,
 * [closeRPC] closes the connection.
 */
class DiscordRPC(context: Context, token: String) : KizzyRPC(token, SuperProperties.properties) {
    /**
     * Read from the application context, so this label stays the app's name whatever context is
     * passed. It becomes the presence state when details are off.
     */
    private val appName = context.applicationContext.packageManager
        .getApplicationLabel(context.applicationContext.applicationInfo).toString()

    /** The status last sent, kept when the presence is cleared. */
    private var status = "online"

    /**
     * Shows [song] at [positionMs] of [durationMs] (the end time scaled by [speed]); the activity is
     * named [activityName] (blank: the song title) and, with [useDetails], carries title and artist.
     */
    suspend fun updateSong(
        song: Song,
        positionMs: Long,
        durationMs: Long,
        speed: Float,
        useDetails: Boolean,
        status: String,
        button1Text: String,
        button1Visible: Boolean,
        button2Text: String,
        button2Visible: Boolean,
        activityType: String,
        activityName: String,
    ): Result<Unit> = runCatching {
        // Kept so that close() clears the presence without changing the status last sent.
        this.status = status
        // The start is moved back by the position at real-time speed: 60000 ms played at speed 2.0
        // puts the start 30 s before now.
        val start = System.currentTimeMillis() - (positionMs / speed).toLong()
        val url = "https://music.youtube.com/watch?v=${song.videoId}"
        // Labels may name {title}, {artist}, {album} and {url}; both buttons open the song.
        val fill = { text: String ->
            text.replace("{title}", song.title).replace("{artist}", song.artist)
                .replace("{album}", song.albumName.orEmpty()).replace("{url}", url)
        }
        // A hidden or blank button is dropped and the order is kept, so the second label can end
        // up as the only button.
        val buttons = listOfNotNull(
            fill(button1Text).takeIf { button1Visible && it.isNotBlank() },
            fill(button2Text).takeIf { button2Visible && it.isNotBlank() },
        )
        // An unknown activityType falls back to 2, listening. The end time is left out when the
        // duration is not above zero.
        val activity = Activity(
            name = activityName.ifBlank { song.title },
            type = ACTIVITY_TYPES[activityType] ?: 2,
            details = song.title.takeIf { useDetails },
            state = song.artist.takeIf { useDetails } ?: appName,
            timestamps = Timestamps(start, if (durationMs > 0) start + (durationMs / speed).toLong() else null),
            buttons = buttons.ifEmpty { null },
            metadata = if (buttons.isEmpty()) null else Metadata(buttons.map { url }),
        )
        // metadata holds one url per button; both buttons get the song's url.
        setPresence(Presence(listOf(activity), status))
    }

    /** Clears the presence while connected; when the connection is down Discord has dropped it already. */
    suspend fun close() {
        // Sending the empty activity list keeps the stored status.
        if (isRpcRunning()) setPresence(Presence(emptyList(), status))
    }

    /** Brings a dropped connection back, resuming the session. */
    suspend fun wakeUp() = reconnectIfDown()

    private companion object {
        val ACTIVITY_TYPES = mapOf("playing" to 0, "listening" to 2, "watching" to 3, "competing" to 5)
    }
}
