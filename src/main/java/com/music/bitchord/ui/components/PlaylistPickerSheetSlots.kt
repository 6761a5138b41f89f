/*
 * Provides the playlist picker sheet's icons and labels as stored lambdas: two back arrows named
 * for picking and creating, a create label, a save label and the name field label. Button labels
 * take a RowScope receiver to fit button content.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.music.bitchord.R

internal object PlaylistPickerSheetSlots {
    /**
     * Looks the same as createBackIcon, but the two are separate instances, so restyling one
     * leaves the other unchanged.
     */
    internal val pickBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }

    internal val createPlaylistLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.create_playlist),
        )
    }

    internal val createBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }

    /**
     * RowScope receiver matches a button's content slot, like createPlaylistLabel.
     */
    internal val saveNameLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.save_name),
        )
    }

    /** Label of the new playlist's name field. */
    internal val playlistNameLabel: @Composable () -> Unit = { Text(stringResource(R.string.playlist_name)) }
}
