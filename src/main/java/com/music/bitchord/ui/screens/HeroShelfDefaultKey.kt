package com.music.bitchord.ui.screens

/**
 * Key function that always yields null; returns Nothing? so it fits any key slot.
 */
object HeroShelfDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
