/*
 * Adapts a per-item content-type function into an index lookup over the given list.
 */
package com.music.bitchord.ui.screens

class LambdaItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
