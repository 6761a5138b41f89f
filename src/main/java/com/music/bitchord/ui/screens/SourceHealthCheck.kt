package com.music.bitchord.ui.screens

import com.music.bitchord.data.sources.MusicSource
import com.music.bitchord.data.sources.SourceHealth
import kotlinx.coroutines.CancellationException

internal suspend fun checkSourceHealth(source: MusicSource): SourceHealth =
    try {
        source.health()
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the check is not reported as an Unreachable source.
        throw cancelled
    } catch (throwable: Throwable) {
        // Any other Throwable from health() becomes Unreachable, using "Failed" when its message is
        // null.
        SourceHealth.Unreachable(throwable.message ?: "Failed")
    }
