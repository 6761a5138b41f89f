/*
 * Looks up the entered token's Discord user on the IO dispatcher; success stores the account and
 * the token, then dismisses; failure shows the rejection text.
 */
package com.music.bitchord.ui.screens

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.settings.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves the account only when Discord accepts the token; otherwise shows the rejection message.
internal suspend fun confirmDiscordToken(
    input: MutableState<String>,
    onDismiss: () -> Unit,
    rejection: String,
    error: MutableState<String>,
    checking: MutableState<Boolean>,
) {
    // The same trimmed value is both checked and stored.
    val token = input.value.trim()
    val result = withContext(Dispatchers.IO) { fetchUserInfo(token) }
    result.onSuccess { userInfo ->
        AppSettings.setDiscordAccount(userInfo.username, userInfo.name, userInfo.avatar)
        AppSettings.setDiscordToken(token)
        onDismiss()
    }
    result.onFailure {
        error.value = rejection
        // Only failure clears checking; success dismisses instead.
        checking.value = false
    }
}
