/*
 * Binds one search term to a removal callback as a no-argument action.
 */
package com.music.bitchord.ui.screens

internal class RecentSearchRemove(
    private val onRemove: (String) -> Unit,
    private val term: String,
) : () -> Unit {
    override fun invoke() = onRemove(term)
}
