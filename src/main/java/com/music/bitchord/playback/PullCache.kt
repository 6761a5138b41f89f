package com.music.bitchord.playback

import androidx.media3.datasource.cache.CacheWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.job

/** Runs a [CacheWriter] to completion, cancelling it when the caller is. */
@OptIn(InternalCoroutinesApi::class)
internal suspend fun CoroutineScope.pullCache(writer: CacheWriter) {
    // The handler cancels the writer as soon as the job is cancelling, since the blocking
    // cache call does not see coroutine cancellation.
    val handle = coroutineContext.job.invokeOnCompletion(onCancelling = true) { writer.cancel() }
    try {
        writer.cache()
    } finally {
        // Disposing stops a later completion from cancelling a writer that already finished.
        handle.dispose()
    }
}
