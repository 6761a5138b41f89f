/*
 * No-argument function object that calls MainViewModel.clearSearchHistory when invoked.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal class ClearSearchHistoryAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearSearchHistory()
}
