package com.music.bitchord.ui.screens

// Yields no value for any item; used as the default content type.
object LambdaItemNullContentType : (Any?) -> Void? {
    /**
     * Takes nullable items and returns null for all of them, so everything shares one content
     * type.
     */
    override fun invoke(value: Any?): Void? {
        // Void has no instances, so null is the only value this can return.
        return null
    }
}
