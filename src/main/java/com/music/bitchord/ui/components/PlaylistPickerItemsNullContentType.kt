package com.music.bitchord.ui.components

/**
 * Puts every playlist row in the same null content type.
 */
object PlaylistPickerItemsNullContentType : Function1<Any?, Any?> {
    /**
     * Null for every row, so all playlist rows can reuse each other's composition.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
