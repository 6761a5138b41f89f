package com.music.bitchord.playback.smart

/** One point of a track's energy curve: the energy measured at [time]. */
data class EnergySample(val time: Double, val energy: Double)
