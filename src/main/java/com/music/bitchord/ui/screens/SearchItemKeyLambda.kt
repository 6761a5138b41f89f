/*
 * Adapts a key function that takes an index and an item into one that takes only an index.
 */
package com.music.bitchord.ui.screens

internal class SearchItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
