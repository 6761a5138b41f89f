package com.music.bitchord.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.music.bitchord.R
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.MainViewModel

/**
 * The account header: the account and profile (channel) in use, or "not signed in". Tapping it
 * opens a sheet to switch account or profile, sign in to another account, or sign out of one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountProfileSelector(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val account by viewModel.account.collectAsStateWithLifecycle()
    val sessions by viewModel.googleAccounts.collectAsStateWithLifecycle()
    val activeId by viewModel.activeAccountId.collectAsStateWithLifecycle()
    val profileId by viewModel.activeProfileId.collectAsStateWithLifecycle()
    val channel by viewModel.selectedChannelName.collectAsStateWithLifecycle()
    val signIn by viewModel.signInState.collectAsStateWithLifecycle()
    var open by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    val active = sessions.firstOrNull { it.accountId == activeId }
    Row(
        modifier.fillMaxWidth().clickable { open = true }.padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(account?.thumbnailUrl, null, Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant))
        Column(Modifier.padding(start = 12.dp)) {
            Text(active?.name ?: stringResource(R.string.not_signed_in), style = MaterialTheme.typography.titleMedium)
            Text(
                if (active == null) stringResource(R.string.tap_to_sign_in) else channel ?: active.email.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    if (!open) return
    ModalBottomSheet(onDismissRequest = { open = false }) {
        LazyColumn {
            item(content = `ComposableSingletons$AccountProfileSelectorKt`.`lambda$793978566`)
            items(sessions, key = { it.accountId }) { session ->
                val current = session.accountId == activeId
                Row(
                    Modifier.fillMaxWidth().clickable { viewModel.switchAccount(session.accountId) }.padding(start = PAGE_GUTTER, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(session.name, style = MaterialTheme.typography.bodyLarge)
                        Text(if (current) stringResource(R.string.in_use) else session.email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    TextButton(onClick = { viewModel.signOut(session.accountId) }) { Text(stringResource(R.string.sign_out)) }
                }
                if (current) session.profiles.forEach { profile ->
                    Row(
                        Modifier.fillMaxWidth().clickable { viewModel.selectProfile(profile.profileId) }
                            .padding(start = PAGE_GUTTER * 2, end = PAGE_GUTTER, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AsyncImage(profile.avatarUrl, null, Modifier.size(32.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant))
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(profile.name)
                            Text(
                                stringResource(if (profile.pageId == null) R.string.personal else R.string.brand_account),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (profile.profileId == profileId) Icon(Icons.Rounded.Check, stringResource(R.string.current_profile))
                    }
                }
            }
            item {
                Column(Modifier.padding(PAGE_GUTTER)) {
                    Text(stringResource(R.string.add_account), style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.username)) }, singleLine = true)
                    when (val state = signIn) {
                        is UiState.Loading -> Text(stringResource(R.string.signing_in))
                        is UiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                        else -> Unit
                    }
                    Button(onClick = { viewModel.signIn(email) }, Modifier.padding(top = 8.dp), enabled = email.isNotBlank() && signIn !is UiState.Loading) {
                        Text(stringResource(R.string.sign_in))
                    }
                }
            }
        }
    }
}
