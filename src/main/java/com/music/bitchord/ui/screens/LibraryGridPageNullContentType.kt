package com.music.bitchord.ui.screens

// ── LibraryGridPage ───────────────────────────────────────────────────────────

internal object LibraryGridPageNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all cells share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
