/*
 * Supplies the download sheet's two button labels as stored lambdas with a RowScope receiver, the
 * shape a Material 3 button's content takes, each reading its text from resources.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.music.bitchord.R

internal object DownloadManagerSheetSlots {
    internal val cancelAllLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel_all),
        )
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.clear),
        )
    }
}
