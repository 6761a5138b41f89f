/*
 * Wraps a suspending call in a Result, retrying once after a session refresh on auth-like failures
 * when a cookie is set.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import java.util.concurrent.CancellationException

internal suspend fun <T> callWithRetry(label: String, block: suspend () -> T): Result<T> = runCatching { block() }
    .recoverCatching { err ->
        val msg = err.message ?: throw err
        if ((msg.contains("401") || msg.contains("403") || msg.contains("rejected", ignoreCase = true)) &&
            Innertube.cookie != null) {
            DebugLog.w("BitChord", "$label rejected; refreshing active session context once")
            Innertube.refreshSessionScope()
            // A second failure here is final; no further retry.
            block()
        } else {
            throw err
        }
    }
    .onFailure { if (it is CancellationException) throw it }
    .onSuccess { DebugLog.d("BitChord", "$label ok") }
    .onFailure { DebugLog.w("BitChord", "$label failed: ${it.message}") }
