/*
 * Adapts a per-item key function into an index lookup over the given list.
 */
package com.music.bitchord.ui.screens

class LambdaItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
