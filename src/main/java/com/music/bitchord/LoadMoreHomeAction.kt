/*
 * No-argument function object that calls MainViewModel.loadMoreHome when invoked.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal class LoadMoreHomeAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMoreHome()
}
