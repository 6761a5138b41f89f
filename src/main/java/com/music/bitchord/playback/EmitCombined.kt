package com.music.bitchord.playback

import kotlinx.coroutines.flow.FlowCollector

/** Emits the combined values as a list. */
internal suspend fun FlowCollector<List<Any?>>.emitCombined(values: Array<Any?>) {
    // Copied to a list so later writes to the array don't alter what was emitted.
    emit(values.toList())
}
