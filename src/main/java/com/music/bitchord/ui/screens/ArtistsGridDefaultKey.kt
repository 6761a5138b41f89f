package com.music.bitchord.ui.screens

/**
 * Key function that ignores its argument and always returns null.
 */
object ArtistsGridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
