/*
 * Holds reusable composable lambdas for the search screen: an empty-results message, an
 * overflow-menu icon, the contents of the play and playlist buttons, and a fixed gap. Each lambda
 * is created once and kept in the object, so every use gets the same instance. LazyItemScope
 * lambdas go into lazy list items, and RowScope lambdas go into row-based slots such as button
 * content.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.music.bitchord.R
import com.music.bitchord.ui.components.MessageState

internal object SearchScreenSlots {
    internal val searchEmptyItem: @Composable LazyItemScope.() -> Unit = {
        MessageState(message = stringResource(id = R.string.search_empty))
    }

    /**
     * This icon has no text beside it, so its content description is the only label accessibility
     * services get; the tint follows the theme's onSurface color.
     */
    internal val moreVertIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.MoreVert, contentDescription = stringResource(id = R.string.more), tint = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * The icon's content description is null because the Text that follows names the action, and
     * the 6 dp spacer separates the two.
     */
    internal val playButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = null)
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = stringResource(id = R.string.play))
    }

    /**
     * Uses the same icon, spacer and text layout as playButtonContent, with the auto-mirrored
     * icon.
     */
    internal val playlistActionButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Rounded.PlaylistAdd, contentDescription = null)
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = stringResource(id = R.string.playlist_action))
    }

    /**
     * Used as a list item, this adds a fixed 12 dp vertical gap.
     */
    internal val listSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 12.dp))
    }
}
