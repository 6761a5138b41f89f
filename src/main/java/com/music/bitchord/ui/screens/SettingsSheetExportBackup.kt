/*
 * Exports a backup and stores a localized outcome message in the given state.
 */
package com.music.bitchord.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.music.bitchord.R
import com.music.bitchord.data.stats.Backup

internal suspend fun exportBackup(
    context: Context,
    target: Uri,
    exportStatus: MutableState<String>,
) {
    // On success the message reports the exported month count; on failure it shows the exception
    // message, or generic error text when that is null.
    exportStatus.value = Backup.exportTo(context, target)
        .fold(
            onSuccess = { context.getString(R.string.export_succeeded, countOfMonths(context, it)) },
            onFailure = { context.getString(R.string.export_failed, it.message ?: context.getString(R.string.unknown_error)) },
        )
}
