/*
 * Stores the mini player's skip-next icon as one lambda, tinted with the theme's onBackground
 * color and sized by the shared GLYPH_SIZE constant.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.music.bitchord.R

internal object MiniPlayerSlots {
    /**
     * The content description reuses the widget_next string, so editing that resource changes what
     * screen readers announce here too.
     */
    internal val skipNextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.SkipNext,
            contentDescription = stringResource(R.string.widget_next),
            modifier = Modifier.size(GLYPH_SIZE),
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }
}
