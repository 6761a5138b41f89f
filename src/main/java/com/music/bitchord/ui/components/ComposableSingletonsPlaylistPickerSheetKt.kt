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

internal object `ComposableSingletons$PlaylistPickerSheetKt` {
    /**
     * Back icon for one sheet page; it is identical to the one below, yet each page keeps its own
     * instance.
     */
    internal val `lambda$_1102826601`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }

    /**
     * Label for the create-playlist action.
     */
    internal val `lambda$_1602179493`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.create_playlist),
        )
    }

    /**
     * Second back icon, tinted onBackground like the first to match the sheet surface.
     */
    internal val `lambda$807511220`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }

    /**
     * Label for the save-name action.
     */
    internal val `lambda$1097278885`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.save_name),
        )
    }

    /** Label of the new playlist's name field. */
    internal val `lambda$playlistNameLabel`: @Composable () -> Unit = { Text(stringResource(R.string.playlist_name)) }
}
