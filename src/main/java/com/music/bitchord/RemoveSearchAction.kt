/*
 * Function object that passes a query string unchanged to MainViewModel.removeSearch.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal class RemoveSearchAction(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.removeSearch(query)
}
