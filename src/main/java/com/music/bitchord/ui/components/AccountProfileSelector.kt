/*
 * Shows the signed-in state as one tappable row and, while open, a bottom sheet of every session
 * in googleAccounts. Each piece of state is collected from MainViewModel with lifecycle awareness,
 * so the row and the sheet recompose as sessions, active ids, channel or sign-in state change. The
 * active session is found by matching activeAccountId against the sessions. Switching, profile
 * choice, sign-in and sign-out are all handed to the view model; this composable keeps only the
 * open flag and the typed email.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.bitchord.R
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.MainViewModel

/**
 * The account header: the account and profile (channel) in use, or "not signed in". Tapping it
 * opens a sheet to switch account or profile, sign in to another account, or sign out of one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountProfileSelector(viewModel: MainViewModel, openState: MutableState<Boolean> = remember { mutableStateOf(false) }) {
    val account by viewModel.account.collectAsStateWithLifecycle()
    val sessions by viewModel.googleAccounts.collectAsStateWithLifecycle()
    val activeId by viewModel.activeAccountId.collectAsStateWithLifecycle()
    val profileId by viewModel.activeProfileId.collectAsStateWithLifecycle()
    val channel by viewModel.selectedChannelName.collectAsStateWithLifecycle()
    val signIn by viewModel.signInState.collectAsStateWithLifecycle()
    // `open` delegates to openState, so a caller that passes its own state can open or close the
    // sheet from outside.
    var open by openState
    // The email draft is remembered here rather than inside the sheet, so it survives closing and
    // reopening the sheet while this composable stays composed.
    var email by remember { mutableStateOf("") }
    // This is null when no session matches activeId, for example when nothing is signed in; the
    // row then shows the not-signed-in title and the tap-to-sign-in hint. Otherwise the subtitle
    // prefers the channel name, then the email, then an empty string.
    val active = sessions.firstOrNull { it.accountId == activeId }
    ArtworkRow(
        account?.thumbnailUrl, active?.name ?: stringResource(R.string.not_signed_in),
        if (active == null) stringResource(R.string.tap_to_sign_in) else channel ?: active.email.orEmpty(), { open = true }, shape = CircleShape,
    )
    // Returning early keeps the sheet out of composition while closed; dismissing it sets `open`
    // back to false.
    if (!open) return
    ModalBottomSheet(onDismissRequest = { open = false }) {
        LazyColumn {
            item(content = AccountProfileSelectorSlots.switchAccountHeader)
            // Rows are keyed by accountId, so ids must be unique across sessions.
            items(sessions, key = { it.accountId }) { session ->
                val current = session.accountId == activeId
                ArtworkRow(null, session.name, if (current) stringResource(R.string.in_use) else session.email.orEmpty(), { viewModel.switchAccount(session.accountId) }, shape = CircleShape) {
                    TextButton({ viewModel.signOut(session.accountId) }, content = AccountProfileSelectorSlots.signOutLabel)
                }
                // Profiles are listed only under the current session, indented by PAGE_GUTTER. A
                // null pageId is labelled personal, anything else brand account.
                if (current) session.profiles.forEach { profile ->
                    ArtworkRow(
                        profile.avatarUrl, profile.name, stringResource(if (profile.pageId == null) R.string.personal else R.string.brand_account),
                        { viewModel.selectProfile(profile.profileId) }, Modifier.padding(start = PAGE_GUTTER), CircleShape,
                    ) {
                        // The check mark goes on the profile whose id equals activeProfileId.
                        if (profile.profileId == profileId) Icon(Icons.Rounded.Check, stringResource(R.string.current_profile))
                    }
                }
            }
            item {
                Column(Modifier.padding(PAGE_GUTTER)) {
                    Text(stringResource(R.string.add_account), style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = AccountProfileSelectorSlots.usernameLabel, singleLine = true)
                    // Loading shows a progress line and Error shows its message in the error
                    // colour; any other state shows nothing.
                    when (val state = signIn) {
                        is UiState.Loading -> Text(stringResource(R.string.signing_in))
                        is UiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                        else -> Unit
                    }
                    // Enabled only for a non-blank email while no sign-in is loading, so a second
                    // request can't start during the first.
                    Button(
                        { viewModel.signIn(email) }, Modifier.padding(top = 8.dp), email.isNotBlank() && signIn !is UiState.Loading,
                        content = CommonSlots.signInLabel,
                    )
                }
            }
        }
    }
}
