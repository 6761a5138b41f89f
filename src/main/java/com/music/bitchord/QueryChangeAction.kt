/*
 * Function object that passes each query string unchanged to MainViewModel.onQueryChange.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal class QueryChangeAction(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.onQueryChange(query)
}
