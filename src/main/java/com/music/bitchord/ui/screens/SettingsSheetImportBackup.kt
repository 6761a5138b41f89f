/*
 * Imports a backup and stores a localized outcome message in the given state.
 */
package com.music.bitchord.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.music.bitchord.R
import com.music.bitchord.data.stats.Backup

internal suspend fun importBackup(
    context: Context,
    source: Uri,
    importStatus: MutableState<String>,
) {
    // On success the message reports the imported month count and the result's from value; a null
    // failure message falls back to generic text.
    importStatus.value = Backup.importFrom(context, source)
        .fold(
            onSuccess = { context.getString(R.string.import_succeeded, countOfMonths(context, it.months), it.from) },
            onFailure = { context.getString(R.string.import_failed, it.message ?: context.getString(R.string.unknown_error)) },
        )
}
