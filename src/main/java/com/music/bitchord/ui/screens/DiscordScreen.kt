/*
 * Draws the Discord settings page from the Discord values held in AppSettings, reading each one as
 * Compose state so that any setter call redraws the page. The listener counts as signed in only
 * when the stored token is non-blank. That flag picks between the sign-in row and the account row,
 * and it is passed to the rich-presence switch. Tapping a row sets the local dialog value, and
 * DiscordDialogHost then shows the matching editor, which writes to AppSettings and clears the
 * value through its dismiss callback. The status, activity and button rows appear only while
 * advanced mode is on.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.music.bitchord.R
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.ui.components.FrostedTopBar
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The Discord page: sign-in by token, the account, the rich-presence switches and their dialogs; [onBack] leaves it. */
@Composable
fun DiscordScreen(onBack: () -> Unit) {
    // Kept as a State object rather than a delegated value because the whole State is handed to
    // saveDiscordAccount, while the effect below keys on its text.
    val token = AppSettings.discordToken.collectAsState()
    val username by AppSettings.discordUsername.collectAsState()
    val name by AppSettings.discordName.collectAsState()
    val avatar by AppSettings.discordAvatar.collectAsState()
    val advanced by AppSettings.discordAdvancedMode.collectAsState()
    val status by AppSettings.discordStatus.collectAsState()
    val activityType by AppSettings.discordActivityType.collectAsState()
    val activityName by AppSettings.discordActivityName.collectAsState()
    // Null means no dialog is open; any other value names the editor that DiscordDialogHost draws
    // at the end of this function.
    var dialog by remember { mutableStateOf<DiscordDialog?>(null) }
    val signedIn = token.value.isNotBlank()
    // Keyed on the token text, so the effect runs on entry and again each time the token changes.
    // When the token is blank, as after Disconnect, it restarts but calls nothing.
    LaunchedEffect(token.value) { if (signedIn) saveDiscordAccount(token) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        FrostedTopBar(stringResource(R.string.discord), onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState())) {
            SettingsSection(R.string.discord_account)
            if (!signedIn) {
                // Signed out, the only account row opens the token dialog.
                SettingsItem(stringResource(R.string.sign_in_discord), stringResource(R.string.tap_to_sign_in_discord)) { dialog = DiscordDialog.TOKEN }
            } else {
                // The headline falls back to the username when the display name is blank. A blank
                // avatar is passed to AsyncImage as null rather than as an empty string.
                // Disconnect blanks the token and the account fields, which turns signedIn false
                // on the next recomposition.
                ListItem(
                    headlineContent = { Text(name.ifBlank { username }) },
                    supportingContent = { Text("@$username") },
                    leadingContent = {
                        AsyncImage(avatar.ifBlank { null }, null, Modifier.size(40.dp).clip(CircleShape))
                    },
                    trailingContent = {
                        TextButton({ AppSettings.setDiscordToken(""); AppSettings.setDiscordAccount("", null, null) }) { Text(stringResource(R.string.disconnect)) }
                    },
                )
            }
            // The footnote shows in both the signed-in and signed-out cases.
            SettingsFootnote(R.string.discord_sign_in_footer)

            SettingsSection(R.string.rich_presence)
            // The subtitle asks for a token while signed out, and signedIn is passed along with
            // the stored flag and its setter object.
            SettingsToggle(R.string.rich_presence, if (signedIn) R.string.discord_presence_footer else R.string.enter_token_to_enable, AppSettings.discordRpcEnabled, signedIn, DiscordRpcEnabledFunction(AppSettings))
            SettingsToggle(R.string.show_what_playing, null, AppSettings.discordUseDetails, onChange = DiscordUseDetailsFunction(AppSettings))
            // The row flips advanced mode by calling the setter object with the opposite of the
            // current value, and its label reads "less" or "more" to match.
            SettingsItem(stringResource(if (advanced) R.string.less else R.string.more)) { DiscordAdvancedModeFunction(AppSettings)(!advanced) }
            if (advanced) {
                // Shows the label of the enum entry whose value equals the stored status, and the
                // raw stored string when no entry matches. The activity row below works the same
                // way.
                SettingsItem(stringResource(R.string.status), DiscordPresenceStatus.entries.firstOrNull { it.value == status }?.label ?: status) { dialog = DiscordDialog.STATUS }
                SettingsItem(stringResource(R.string.activity), DiscordActivityKind.entries.firstOrNull { it.value == activityType }?.label ?: activityType) { dialog = DiscordDialog.ACTIVITY_TYPE }
                // A blank activity name is shown as the app's name.
                SettingsItem(stringResource(R.string.name), activityName.ifBlank { stringResource(R.string.app_name) }) { dialog = DiscordDialog.ACTIVITY_NAME }
                SettingsSection(R.string.buttons)
                // Each button row reads its text and visibility flows itself; tapping the row
                // opens that button's text dialog.
                ButtonRow(R.string.first_button, AppSettings.discordButton1Text, AppSettings.discordButton1Visible, DiscordButton1VisibleFunction(AppSettings)) { dialog = DiscordDialog.BUTTON_1 }
                ButtonRow(R.string.second_button, AppSettings.discordButton2Text, AppSettings.discordButton2Visible, DiscordButton2VisibleFunction(AppSettings)) { dialog = DiscordDialog.BUTTON_2 }
                SettingsFootnote(R.string.discord_buttons_footer)
            }
        }
    }
    // Drawn after the page column, so the dialog is not part of the scrolling content. Dismissing
    // it resets the value to null, which removes it.
    dialog?.let { DiscordDialogHost(it) { dialog = null } }
}

/** One presence button: its label (tap to edit) and whether it is shown. */
@Composable
private fun ButtonRow(title: Int, text: StateFlow<String>, visible: StateFlow<Boolean>, onVisible: (Boolean) -> Unit, onEdit: () -> Unit) = ListItem(
    headlineContent = { Text(stringResource(title)) },
    supportingContent = { Text(text.collectAsState().value) },
    trailingContent = { Switch(visible.collectAsState().value, onVisible) },
    modifier = Modifier.clickable(onClick = onEdit),
)

/** The dialog that edits the field [dialog] names; [onDismiss] closes it. */
@Composable
internal fun DiscordDialogHost(dialog: DiscordDialog, onDismiss: () -> Unit) {
    // Tied to this dialog's composition; only the token check is launched on it.
    val scope = rememberCoroutineScope()
    // The text dialogs: title, the stored text and its setter.
    val (title, text, save) = when (dialog) {
        // Only the BUTTON_1, BUTTON_2 and ACTIVITY_NAME editors use this triple. Every other
        // dialog falls to the else branch and gets the activity-name entry, which it never reads.
        DiscordDialog.BUTTON_1 -> Triple(R.string.first_button, AppSettings.discordButton1Text, AppSettings::setDiscordButton1Text)
        DiscordDialog.BUTTON_2 -> Triple(R.string.second_button, AppSettings.discordButton2Text, AppSettings::setDiscordButton2Text)
        else -> Triple(R.string.name, AppSettings.discordActivityName, AppSettings::setDiscordActivityName)
    }
    // Re-created whenever the dialog changes. The token field always starts empty, so the stored
    // token is never shown, while the text editors start from the stored text.
    val input = remember(dialog) { mutableStateOf(if (dialog == DiscordDialog.TOKEN) "" else text.value) }
    when (dialog) {
        DiscordDialog.TOKEN -> {
            // The error text and busy flag belong to the token dialog alone and are passed into
            // confirmDiscordToken, which updates them.
            val error = remember { mutableStateOf("") }
            val checking = remember { mutableStateOf(false) }
            // Resolved here because stringResource can only be called during composition, not
            // inside the coroutine below.
            val rejected = stringResource(R.string.discord_token_rejected)
            SettingsDialog(stringResource(R.string.discord_token), onDismiss, {
                // Marks the check as busy and clears any earlier error before the check starts, so
                // a retry does not show a stale message.
                checking.value = true
                error.value = ""
                scope.launch { confirmDiscordToken(input, onDismiss, rejected, error, checking) }
            }, checking.value, error.value) {
                Text(stringResource(R.string.discord_token_description))
                SettingsField(input, stringResource(R.string.token), secret = true)
                Text(stringResource(R.string.discord_token_warning), style = MaterialTheme.typography.bodySmall)
            }
        }
        // Each status choice is labelled "label — detail"; the activity-type list below uses the
        // bare label.
        DiscordDialog.STATUS -> Options(R.string.status, R.string.status_dialog_message, DiscordPresenceStatus.entries.map { it.value to "${it.label} — ${it.detail}" }, AppSettings.discordStatus, AppSettings::setDiscordStatus, onDismiss)
        DiscordDialog.ACTIVITY_TYPE -> Options(R.string.activity, R.string.activity_dialog_message, DiscordActivityKind.entries.map { it.value to it.label }, AppSettings.discordActivityType, AppSettings::setDiscordActivityType, onDismiss)
        else -> SettingsDialog(stringResource(title), onDismiss, { save(input.value.trim()); onDismiss() }) {
            // The activity name gets its own message, and both button editors share the
            // button-variables message.
            Text(stringResource(if (dialog == DiscordDialog.ACTIVITY_NAME) R.string.activity_name_message else R.string.discord_button_variables))
            SettingsField(input, stringResource(R.string.name))
        }
    }
}

/** A dialog choosing one of [options] (value to label); the pick is stored at once. */
@Composable
private fun Options(title: Int, message: Int, options: List<Pair<String, String>>, flow: StateFlow<String>, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // Collected here so the radio mark follows the stored value.
    val selected by flow.collectAsState()
    // The confirm action is onDismiss itself: a choice is written only when its row is tapped, so
    // confirming just closes the dialog.
    SettingsDialog(stringResource(title), onDismiss, onDismiss) {
        Text(stringResource(message))
        // The RadioButton has no click handler, so the whole row takes the tap and stores the
        // value before closing.
        options.forEach { (value, label) ->
            ListItem(
                headlineContent = { Text(label) },
                leadingContent = { RadioButton(value == selected, null) },
                modifier = Modifier.clickable { onSelect(value); onDismiss() },
            )
        }
    }
}
