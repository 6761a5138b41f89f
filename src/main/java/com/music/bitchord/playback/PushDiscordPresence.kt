/*
 * Gathers the current Discord settings and sends them, with the song's position, duration and
 * playback speed, to the RPC client in one updateSong call. A failed update is logged under the
 * song's video id instead of being thrown to the caller.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.discord.DiscordRPC
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings

/**
 * Push [song] plus progress [positionMs]/[durationMs] into Rich Presence, passing along the
 * Discord settings. A failed update is logged.
 */
internal suspend fun pushDiscordPresence(
    rpc: DiscordRPC,
    song: Song,
    positionMs: Long,
    durationMs: Long,
    speed: Float
) {
    // Each setting is read afresh on every call and nothing is cached here, so a changed setting
    // applies from the next push.
    val useDetails = AppSettings.discordUseDetails.value
    val status = AppSettings.discordStatus.value
    val btn1Text = AppSettings.discordButton1Text.value
    val btn1Visible = AppSettings.discordButton1Visible.value
    val btn2Text = AppSettings.discordButton2Text.value
    val btn2Visible = AppSettings.discordButton2Visible.value
    val activityType = AppSettings.discordActivityType.value
    val activityName = AppSettings.discordActivityName.value
    rpc.updateSong(
        song,
        positionMs,
        durationMs,
        speed,
        useDetails,
        status,
        btn1Text, btn1Visible, btn2Text, btn2Visible,
        activityType,
        activityName
    ).onFailure { e ->
        TrackLog.d("BitChord", "Discord presence failed: ${e.message}", song.videoId)
    }
}
