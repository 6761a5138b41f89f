/*
 * Sets the view model's homeStale flag on every emitted value and ignores the value itself.
 */
package com.music.bitchord.ui

import kotlinx.coroutines.flow.FlowCollector

internal class HomeStaleCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(
        value: Int,
    ) {
        viewModel.homeStale = true
    }
}
