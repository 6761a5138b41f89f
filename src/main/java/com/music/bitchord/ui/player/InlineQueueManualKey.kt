/*
 * An item-key provider that passes each index and the item at that index to key and returns its
 * result.
 */
package com.music.bitchord.ui.player

internal class InlineQueueManualKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
