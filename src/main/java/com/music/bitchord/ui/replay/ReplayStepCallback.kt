/*
 * Bundles the pager state, page list, coroutine scope and progress animation into a (Boolean) ->
 * Unit value usable as a direction callback.
 */
package com.music.bitchord.ui.replay

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class ReplayStepCallback(
    private val pagerState: PagerState,
    private val pages: List<ReplayStoryPage>,
    private val scope: CoroutineScope,
    private val progress: Animatable<Float, AnimationVector1D>,
) : (Boolean) -> Unit {
    override fun invoke(forward: Boolean) {
        // Every call passes the same four captured objects; only the direction flag changes.
        step(pagerState, pages, scope, progress, forward)
    }
}
