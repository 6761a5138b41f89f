/*
 * Binds one suggestion term to a fill callback as a no-argument action.
 */
package com.music.bitchord.ui.screens

internal class SuggestionFill(
    private val onFill: (String) -> Unit,
    private val term: String,
) : () -> Unit {
    override fun invoke() = onFill(term)
}
