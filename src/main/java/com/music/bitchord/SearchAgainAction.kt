/*
 * Forwards a query string to MainViewModel.searchFor, the same call SearchForAction makes.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal class SearchAgainAction(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.searchFor(query)
}
