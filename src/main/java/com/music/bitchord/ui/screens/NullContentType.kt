/*
 * Content-type function that ignores its item and always returns null.
 */
package com.music.bitchord.ui.screens

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
