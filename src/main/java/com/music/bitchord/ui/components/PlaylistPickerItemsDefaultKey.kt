package com.music.bitchord.ui.components

/**
 * Returning null lets the lazy list fall back to its default, position-based keys.
 */
object PlaylistPickerItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
