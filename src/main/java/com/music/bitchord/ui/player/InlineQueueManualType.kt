/*
 * A content-type provider that reads the item at the index but returns null for every row.
 */
package com.music.bitchord.ui.player

internal class InlineQueueManualType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
