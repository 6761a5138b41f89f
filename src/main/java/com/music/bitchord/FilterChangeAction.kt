/*
 * Function object that forwards each chosen SearchFilter unchanged to
 * MainViewModel.onFilterChange.
 */
package com.music.bitchord

import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.ui.MainViewModel

internal class FilterChangeAction(private val viewModel: MainViewModel) : (SearchFilter) -> Unit {
    override fun invoke(filter: SearchFilter) = viewModel.onFilterChange(filter)
}
