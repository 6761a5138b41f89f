/*
 * No-argument function object that calls MainViewModel.loadHistory when invoked.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal class LoadHistoryAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadHistory()
}
