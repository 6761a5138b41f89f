package com.music.bitchord.playback

import androidx.media3.datasource.cache.CacheWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/** Runs a [CacheWriter] to completion, cancelling it when the caller is. */
internal suspend fun CoroutineScope.pullCache(writer: CacheWriter) {
    val job = coroutineContext.job
    // The completion handler cancels the writer when the job is cancelled, since the blocking
    // cache call does not see coroutine cancellation.
    val handle = job.invokeOnCompletion { writer.cancel() }
    try {
        writer.cache()
    } finally {
        // Disposing stops a later completion from cancelling a writer that already finished.
        handle.dispose()
    }
}
