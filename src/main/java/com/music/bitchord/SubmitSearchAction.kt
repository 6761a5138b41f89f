/*
 * No-argument function object that calls MainViewModel.submitSearch when invoked.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal class SubmitSearchAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.submitSearch()
}
