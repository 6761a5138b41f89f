package com.music.bitchord.ui.screens

// ── LibraryGridPage ───────────────────────────────────────────────────────────

internal object LibraryGridPageDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no stable key is supplied and the grid falls back to
     * position.
     */
    override fun invoke(item: Any?): Any? = null
}
