/*
 * Closes the DiscordRPC client, discarding any exception that close throws.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.discord.DiscordRPC

internal suspend fun DiscordRPC.clearDiscordPresence() {
    runCatching { close() }
}
