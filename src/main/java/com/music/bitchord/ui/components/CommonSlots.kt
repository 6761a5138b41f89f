/*
 * Provides an empty box slot and a sign-in label as single stored lambdas that screens can pass
 * instead of writing their own.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.music.bitchord.R

internal object CommonSlots {
    /**
     * Draws nothing; it fills a required BoxScope slot where no action is shown.
     */
    internal val noAction: @Composable BoxScope.() -> Unit = { }

    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.sign_in),
        )
    }
}
