package com.music.bitchord.ui.screens

/**
 * Content type that is always null; returns Nothing? so it fits any slot.
 */
object HeroShelfNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content kind.
     */
    override fun invoke(item: Any?): Nothing? = null
}
