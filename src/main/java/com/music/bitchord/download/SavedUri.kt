package com.music.bitchord.download

import android.content.Context
import android.net.Uri

import com.music.bitchord.data.DebugLog

/**
 * The file behind a downloaded song, or `null` when there isn't one.
 *
 * The file is [DownloadStore.exists]-checked as well; a record whose file is
 * gone is forgotten.
 */
internal suspend fun savedUri(videoId: String, context: Context): Uri? {
    val saved = Downloads._saved.value[videoId] ?: return null
    val uri = Downloads.toUri(saved)

    // A missing file means the record is stale; it is dropped so later lookups return null
    // directly.
    if (DownloadStore.exists(context, uri)) return uri

    DebugLog.d("BitChord", "$videoId was downloaded but the file is gone; forgetting it")
    Downloads.forget(videoId)

    return null
}
