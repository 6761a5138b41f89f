/*
 * Takes (last visible index, total items) pairs and calls the current load-more callback near the
 * list's end. The loading flag is fixed for each instance.
 */
package com.music.bitchord.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenLoadMoreCollector(
    private val loadingMore: Boolean,
    private val loadMore: State<() -> Unit>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val lastVisible = value.first
        val totalItems = value.second
        if (loadingMore || totalItems <= 0) return
        // Request the next page once within three items of the end.
        if (lastVisible >= totalItems - 3) {
            loadMore.value.invoke()
        }
    }
}
