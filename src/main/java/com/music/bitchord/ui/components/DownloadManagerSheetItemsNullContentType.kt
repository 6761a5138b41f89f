package com.music.bitchord.ui.components

/**
 * Returns null for every item, so all rows share one content type.
 */
object DownloadManagerSheetItemsNullContentType : (Any?) -> Any? {
    /**
     * One shared type lets any row's composition be reused for any other row.
     */
    override fun invoke(item: Any?): Any? = null
}
