package com.music.bitchord.ui.components

/**
 * Returns null for every item, so no row supplies a key of its own.
 */
object DownloadManagerSheetItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
