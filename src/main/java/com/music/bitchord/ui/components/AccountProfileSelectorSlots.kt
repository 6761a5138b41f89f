/*
 * Holds the account switcher's fixed composables as lambdas stored once in an object, so every
 * caller passes the same instances. Each lambda reads its text from string resources when it
 * composes, so the text follows the current locale.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.music.bitchord.R

internal object AccountProfileSelectorSlots {
    /**
     * Typed with a LazyItemScope receiver so it can be handed directly to a lazy list item as its
     * content.
     */
    internal val switchAccountHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.switch_account),
            modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /** Label of an account's sign-out button. */
    internal val signOutLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.sign_out)) }

    /** Label of the sign-in account field. */
    internal val usernameLabel: @Composable () -> Unit = { Text(stringResource(R.string.username)) }
}
