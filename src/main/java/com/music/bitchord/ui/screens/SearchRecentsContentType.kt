/*
 * Supplies a null content type for every recents index.
 */
package com.music.bitchord.ui.screens

internal object SearchRecentsContentType : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
