/*
 * Renders one row of the download manager list by index, wiring cancel and retry callbacks for
 * that item into DownloadManagerRow.
 */
package com.music.bitchord.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.music.bitchord.download.DownloadSession
import com.music.bitchord.download.Downloads

// Row content for each entry of the download manager list.
class DownloadManagerSheetItemsContent(
    private val items: List<DownloadSession.Item>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        // Remembered per item so recompositions reuse the same callback until the item changes.
        val onCancel = remember(item) { { Downloads.cancel(item.videoId) } }
        val onRetry = remember(context, item) {
            { Downloads.enqueue(context, item.song, item.from) }
        }
        DownloadManagerRow(
            item,
            onCancel,
            onRetry,
        )
    }
}
