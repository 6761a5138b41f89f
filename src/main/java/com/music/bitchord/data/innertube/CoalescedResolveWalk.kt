/*
 * Resolves one video id by calling StreamResolver.resolveUncached as a suspend function object and
 * ignores the scope it is given.
 */
package com.music.bitchord.data.innertube

import kotlinx.coroutines.CoroutineScope

internal class CoalescedResolveWalk(private val videoId: String) :
    suspend (CoroutineScope) -> StreamResolver.Stream {
    override suspend fun invoke(scope: CoroutineScope): StreamResolver.Stream =
        StreamResolver.resolveUncached(videoId)
}
