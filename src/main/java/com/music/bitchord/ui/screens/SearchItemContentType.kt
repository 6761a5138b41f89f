/*
 * Gives every index a null content type, reading the item first.
 */
package com.music.bitchord.ui.screens

internal class SearchItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
