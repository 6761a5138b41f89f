/*
 * Signs in to Last.fm using the login form's state holders. On success it stores the session in
 * settings and closes the form. On a failure result or a thrown exception it shows an error
 * message.
 */
package com.music.bitchord

import android.content.Context
import androidx.compose.runtime.MutableState
import com.music.bitchord.data.scrobbling.LastFM
import com.music.bitchord.data.settings.AppSettings

/** Authenticates against Last.fm and stores the session on success. */
suspend fun loginWithLastFm(
    context: Context,
    usernameInput: MutableState<String>,
    passwordInput: MutableState<String>,
    showLastfmLogin: MutableState<Boolean>,
    lastfmError: MutableState<String>,
    lastfmLoading: MutableState<Boolean>,
) {
    try {
        // Reads the API key and secret from settings on every attempt, so the client always uses
        // their current values.
        LastFM.initialize(AppSettings.lastfmApiKey.value, AppSettings.lastfmSecret.value)
        // Only the username is trimmed. The password is sent as typed.
        val result = LastFM.getMobileSession(
            usernameInput.value.trim(),
            passwordInput.value
        )
        result.onSuccess {
            AppSettings.setLastfmSessionKey(it.session.key)
            AppSettings.setLastfmUsername(it.session.name)
            AppSettings.setLastfmEnabled(true)
            showLastfmLogin.value = false
        }
        result.onFailure {
            lastfmError.value = it.message ?: context.getString(R.string.login_failed)
        }
    } catch (e: Exception) {
        // Both a failure result and an exception show the localized login-failed text when they
        // carry no message.
        lastfmError.value = e.message ?: context.getString(R.string.login_failed)
    } finally {
        // Clears the loading flag on every path, whether sign-in succeeded, failed or threw.
        lastfmLoading.value = false
    }
}
