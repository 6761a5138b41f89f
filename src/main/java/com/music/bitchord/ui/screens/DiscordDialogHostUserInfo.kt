/*
 * Looks up a token's Discord user through KizzyRPC, passing the SuperProperties user agent and
 * base64 value.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.discord.SuperProperties
import com.my.kizzy.rpc.KizzyRPC

internal suspend fun fetchUserInfo(token: String) =
    KizzyRPC.getUserInfo(
        token,
        SuperProperties.userAgent,
        SuperProperties.superPropertiesBase64,
    )
