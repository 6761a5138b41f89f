package com.music.bitchord.ui.screens

// Yields no value for any item; used as the default content type of the shelf row.
object ShelfItemNullContentType : (Any) -> Void? {
    /**
     * Returning null puts every shelf item under one shared content type.
     */
    override fun invoke(value: Any): Void? {
        // Void? can hold only null, so no other result is possible.
        return null
    }
}
