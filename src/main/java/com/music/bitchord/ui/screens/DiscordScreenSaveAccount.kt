/*
 * Looks up the Discord user for a token and stores its username, name and avatar as the account.
 */
package com.music.bitchord.ui.screens

import androidx.compose.runtime.State
import com.music.bitchord.data.discord.SuperProperties
import com.music.bitchord.data.settings.AppSettings
import com.my.kizzy.rpc.KizzyRPC

internal suspend fun saveDiscordAccount(tokenState: State<String>) {
    val token = tokenState.value
    // Failures are dropped silently, and the token itself is neither trimmed nor saved here.
    KizzyRPC.getUserInfo(
        token,
        SuperProperties.userAgent,
        SuperProperties.superPropertiesBase64,
    ).onSuccess { info ->
        AppSettings.setDiscordAccount(info.username, info.name, info.avatar)
    }
}
