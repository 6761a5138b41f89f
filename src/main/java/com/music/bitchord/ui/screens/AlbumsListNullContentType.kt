package com.music.bitchord.ui.screens

/**
 * Content type that ignores its argument and is always null.
 */
object AlbumsListNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all items count as one content kind.
     */
    override fun invoke(item: Any?): Nothing? = null
}
