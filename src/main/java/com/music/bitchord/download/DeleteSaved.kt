/*
 * Deletes the stored file behind a saved video id and forgets that id, returning false early when
 * no saved entry exists.
 */
package com.music.bitchord.download

import android.content.Context

suspend fun deleteSaved(videoId: String, context: Context): Boolean {
    val uri = Downloads._saved.value[videoId]?.let { Downloads.toUri(it) } ?: return false
    val removed = DownloadStore.delete(context, uri)
    Downloads.forget(videoId)
    return removed
}
