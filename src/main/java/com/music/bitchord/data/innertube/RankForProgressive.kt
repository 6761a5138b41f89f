package com.music.bitchord.data.innertube

import kotlinx.serialization.json.JsonObject

/**
 * Passes each player JSON to receiver.rankForPlayback, as RankForResolve does.
 */
internal class RankForProgressive(
    private val receiver: StreamResolver,
) : (JsonObject) -> List<StreamResolver.Audio> {
    /**
     * Ranks exactly as resolving does, reading the playback quality's cap on each call.
     */
    override fun invoke(player: JsonObject): List<StreamResolver.Audio> = receiver.rankForPlayback(player)
}
