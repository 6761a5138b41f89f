/*
 * Signs in to Last.fm with the entered credentials. On success it stores the session key and
 * username, enables Last.fm and closes the dialog; on failure it sets an error message.
 */
package com.music.bitchord.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.music.bitchord.R
import com.music.bitchord.data.scrobbling.LastFM
import com.music.bitchord.data.settings.AppSettings

internal suspend fun loginToLastfm(
    context: Context,
    usernameInput: MutableState<String>,
    passwordInput: MutableState<String>,
    showLastfmLoginDialog: MutableState<Boolean>,
    lastfmError: MutableState<String>,
    lastfmLoading: MutableState<Boolean>,
) {
    try {
        LastFM.initialize(AppSettings.lastfmApiKey.value, AppSettings.lastfmSecret.value)
        // Only the username is trimmed; the password is sent exactly as typed.
        LastFM.getMobileSession(usernameInput.value.trim(), passwordInput.value)
            .onSuccess {
                AppSettings.setLastfmSessionKey(it.session.key)
                AppSettings.setLastfmUsername(it.session.name)
                AppSettings.setLastfmEnabled(true)
                showLastfmLoginDialog.value = false
            }
            .onFailure {
                lastfmError.value = it.message ?: context.getString(R.string.login_failed)
            }
    } catch (e: Exception) {
        lastfmError.value = e.message ?: context.getString(R.string.login_failed)
    } finally {
        // Runs after success, a returned failure or a thrown exception, so the loading flag is
        // always cleared.
        lastfmLoading.value = false
    }
}
