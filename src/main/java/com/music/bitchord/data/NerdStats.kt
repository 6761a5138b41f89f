package com.music.bitchord.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Engine statistics for the nerd-stats view and the track log: the lossless race (the search for a
 * better copy of the playing track) that is running, and how long the last one took.
 */
object NerdStats {
    data class Snapshot(
        val raceMediaId: String? = null,
        val raceStartedAtMs: Long? = null,
        val lastRaceMediaId: String? = null,
        val lastRaceMs: Long? = null,
    )

    private val _current = MutableStateFlow(Snapshot())
    val current: StateFlow<Snapshot> = _current

    fun onLosslessRaceStart(mediaId: String) {
        // A new race replaces any running one and keeps the last finished race's figures.
        _current.update { it.copy(raceMediaId = mediaId, raceStartedAtMs = System.currentTimeMillis()) }
    }

    /** Ends the race for [mediaId]; a race for another track that started since is left running. */
    fun onLosslessRaceEnd(mediaId: String) {
        _current.update { s ->
            if (s.raceMediaId != mediaId) return@update s
            // A fresh snapshot clears the running race while it records this one.
            Snapshot(
                lastRaceMediaId = mediaId,
                lastRaceMs = s.raceStartedAtMs?.let { System.currentTimeMillis() - it },
            )
        }
    }
}
