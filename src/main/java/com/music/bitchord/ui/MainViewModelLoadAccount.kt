/*
 * The listener check runs after the fetch, so a result for a listener who changed during the call
 * is discarded. The stored session is updated only when a channel is selected and a session exists
 * for the active account id.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

/**
 * Loads the account for the current listener and, when a channel is selected,
 * mirrors its name, e-mail and avatar into the stored session and profile.
 */
internal class MainViewModelLoadAccount(
    private val identity: String,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        val account = YtMusicRepository.account().getOrNull()
        if (identity != viewModel.listenerKey()) return
        viewModel._account.value = account
        if (account == null || viewModel._selectedChannelKey.value == null) return
        viewModel._selectedChannelName.value = account.name
        val parentAccountId = viewModel._activeAccountId.value
        val activeProfileId = viewModel._activeProfileId.value
        val parentSession = parentAccountId?.let { viewModel.authStore.sessions.firstOrNull { it.accountId == parentAccountId } }
        val session = parentSession
            ?.copy(
                name = account.name,
                email = account.email,
                profiles = parentSession.profiles.map { profile ->
                    if (profile.profileId == activeProfileId) {
                        profile.copy(name = account.name, email = account.email, avatarUrl = account.thumbnailUrl)
                    } else {
                        profile
                    }
                },
            )
        if (session != null) {
            viewModel.authStore.upsertSession(session, select = false)
            // The account list is read again from authStore after the upsert, so the published
            // list includes the updated session.
            viewModel._googleAccounts.value = viewModel.authStore.sessions
        }
    }
}
