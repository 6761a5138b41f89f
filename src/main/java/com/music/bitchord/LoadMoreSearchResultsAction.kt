/*
 * No-argument function object that calls MainViewModel.loadMoreSearchResults when invoked.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal class LoadMoreSearchResultsAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMoreSearchResults()
}
