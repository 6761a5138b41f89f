/*
 * Binds one search term to a click callback as a no-argument action.
 */
package com.music.bitchord.ui.screens

internal class RecentSearchClick(
    private val onClick: (String) -> Unit,
    private val term: String,
) : () -> Unit {
    override fun invoke() = onClick(term)
}
