package com.music.bitchord.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.music.bitchord.R

internal object FrostedTopBarSlots {
    /**
     * Draws nothing, for bars that are given no actions.
     */
    internal val noActions: @Composable () -> Unit = { }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the resource string gives it a
     * spoken label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
