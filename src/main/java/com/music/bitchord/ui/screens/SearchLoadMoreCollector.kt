package com.music.bitchord.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the paging signal: requests the next page once the last
 * visible index comes within four rows of the end of the list.
 */
internal class SearchLoadMoreCollector(
    private val loadingMore: Boolean,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val indexOfLast = value.first
        val totalCount = value.second
        // With 20 rows, a last visible index of 16 or more triggers a load; an empty list never
        // does.
        if (!loadingMore && totalCount > 0 && indexOfLast >= totalCount - 4) {
            onLoadMore()
        }
    }
}
