package com.music.bitchord.ui.screens

// ── LibraryGridShelf ──────────────────────────────────────────────────────────

internal object LibraryGridShelfNullContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all cards in the row share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
