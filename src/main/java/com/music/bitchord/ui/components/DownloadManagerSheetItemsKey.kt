/*
 * Adapts a per-item key function into an index-based lookup over items.
 */
package com.music.bitchord.ui.components

class DownloadManagerSheetItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
