package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A centred message in place of content that is missing, loading failed or empty, with an
 * optional [action] (e.g. a retry button) below it.
 */
@Composable
fun MessageState(
    message: String,
    modifier: Modifier = Modifier,
    action: @Composable BoxScope.() -> Unit = CommonSlots.noAction,
) {
    // The PAGE_GUTTER sides keep the text aligned with the page content. The 48dp vertical padding
    // sets the message apart from neighbouring content.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Always placed, even for the empty default action, so the 16dp spacing below the message
        // is present either way.
        Box(content = action)
    }
}

/** [message] with a sign-in button, for pages that need a signed-in listener. */
@Composable
fun SignInPrompt(message: String, onSignIn: () -> Unit, modifier: Modifier = Modifier) {
    // Reuses MessageState so the prompt is laid out like every other empty or failed state.
    MessageState(message = message, modifier = modifier) {
        Button(onClick = onSignIn, content = CommonSlots.signInLabel)
    }
}
