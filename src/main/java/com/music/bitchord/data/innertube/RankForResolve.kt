/*
 * Function object that hands each player JSON to receiver.rankForPlayback and returns its Audio
 * list.
 */
package com.music.bitchord.data.innertube

import kotlinx.serialization.json.JsonObject

internal class RankForResolve(
    private val receiver: StreamResolver,
) : (JsonObject) -> List<StreamResolver.Audio> {
    override fun invoke(player: JsonObject): List<StreamResolver.Audio> = receiver.rankForPlayback(player)
}
