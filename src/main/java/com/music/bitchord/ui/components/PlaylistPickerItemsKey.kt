/*
 * Maps a list index to its item's key through the given function.
 */
package com.music.bitchord.ui.components

class PlaylistPickerItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
