package com.music.bitchord.ui.screens

// ── LibraryGridShelf ──────────────────────────────────────────────────────────

internal object LibraryGridShelfDefaultKey : (Any?) -> Any? {
    /**
     * Null key for every item, leaving item identity to its position in the row.
     */
    override fun invoke(item: Any?): Any? = null
}
