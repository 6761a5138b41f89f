/*
 * Holds reusable composable lambdas for the local music screen: a selection check mark, a
 * select-all icon, an empty-albums message, and the contents of the delete and cancel buttons.
 * Each lambda is created once and kept in the object, so every use gets the same instance instead
 * of a new lambda on each composition. The receiver type decides where a lambda can be called:
 * LazyGridItemScope in a lazy grid item, LazyItemScope in a lazy list item, RowScope in a
 * row-based slot such as a button's content.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.music.bitchord.R
import com.music.bitchord.ui.components.MessageState

internal object LocalMusicScreenSlots {
    internal val selectedCheckIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Check, contentDescription = stringResource(id = R.string.selected), modifier = Modifier.size(size = 18.dp))
    }

    /**
     * Shows the same message as noLocalAlbumsListItem; there are two lambdas because each needs
     * its own receiver type, one for a grid and one for a list.
     */
    internal val noLocalAlbumsGridItem: @Composable LazyGridItemScope.() -> Unit = {
        MessageState(message = stringResource(id = R.string.no_local_albums))
    }

    internal val noLocalAlbumsListItem: @Composable LazyItemScope.() -> Unit = {
        MessageState(message = stringResource(id = R.string.no_local_albums))
    }

    /**
     * The tint depends on the system dark-mode setting, not on the app's theme: white when the
     * system is dark, the theme's primary color otherwise.
     */
    internal val selectAllIcon: @Composable () -> Unit = {
        val text = stringResource(id = R.string.select_all)
        val tint = if (isSystemInDarkTheme()) {
            Color.White
        } else {
            MaterialTheme.colorScheme.primary
        }
        Icon(imageVector = Icons.Rounded.Check, contentDescription = text, modifier = Modifier.size(size = 20.dp), tint = tint)
    }

    /**
     * The icon has a null content description because the Text next to it names the action; the
     * icon and the text share one fixed color literal, so the theme does not change it.
     */
    internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.Delete, contentDescription = null, modifier = Modifier.size(size = 18.dp), tint = Color(color = 0xFFFF453A))
        Spacer(modifier = Modifier.width(width = 4.dp))
        Text(text = stringResource(id = R.string.delete), color = Color(color = 0xFFFF453A))
    }

    /**
     * Text only, in the default content color, with no icon or spacer.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }
}
