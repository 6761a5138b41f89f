/*
 * Holds the song actions sheet's back arrow and delete button label as stored lambdas.
 */
package com.music.bitchord.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.music.bitchord.R

internal object SongActionsSheetSlots {
    /**
     * Tinted onBackground, unlike the top bar's onSurface arrow; the auto-mirrored vector flips in
     * right-to-left layouts, and the back string gives it a spoken label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }

    /** Label of the button that deletes the download. */
    internal val deleteLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.delete)) }
}
