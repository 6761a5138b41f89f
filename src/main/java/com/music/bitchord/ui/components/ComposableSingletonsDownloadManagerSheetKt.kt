package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.music.bitchord.R

internal object `ComposableSingletons$DownloadManagerSheetKt` {
    /**
     * Label for the cancel-all action, shared so every composition reuses the same lambda.
     */
    internal val `lambda$1662282644`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel_all),
        )
    }

    /**
     * Label for the clear action in the same sheet.
     */
    internal val `lambda$_1751051541`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.clear),
        )
    }
}
