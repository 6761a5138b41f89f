/*
 * Function object that passes a query string to MainViewModel.searchFor.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal class SearchForAction(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.searchFor(query)
}
