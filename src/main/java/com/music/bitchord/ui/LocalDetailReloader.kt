/*
 * On every emitted value, reloads the "local:all" detail page, but only if that page is open; the
 * Boolean value itself is ignored.
 */
package com.music.bitchord.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LocalDetailReloader(
    private val viewModel: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(
        value: Boolean,
    ) {
        // any scans the whole stack, so the page is reloaded even when other pages sit above it.
        val openLocalDetail = viewModel._detailStack.value.any { page ->
            page.browseId == "local:all"
        }
        if (openLocalDetail) {
            viewModel.reloadLocalDetail("local:all")
        }
    }
}
