package com.music.bitchord.ui.screens

import com.music.bitchord.data.sources.SourceConfig
import com.music.bitchord.data.sources.SourceHealth
import com.music.bitchord.data.sources.SourceRegistry
import kotlinx.coroutines.CancellationException

/**
 * Checks a candidate source's health. Caught errors map to
 * [SourceHealth.Unreachable] with their message.
 */
internal suspend fun checkCandidateHealth(candidate: SourceConfig): SourceHealth =
    try {
        SourceRegistry.probeCandidate(candidate)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown before the catch-all, so a cancelled probe stops its coroutine
        // instead of being reported as Unreachable.
        throw cancelled
    } catch (throwable: Throwable) {
        // With no throwable message, "Failed" is used, so the Unreachable result always carries a
        // non-null reason string.
        SourceHealth.Unreachable(throwable.message ?: "Failed")
    }
