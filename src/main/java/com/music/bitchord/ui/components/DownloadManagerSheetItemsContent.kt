package com.music.bitchord.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.music.bitchord.download.DownloadSession
import com.music.bitchord.download.Downloads

// Row content for each entry of the download manager list.
class DownloadManagerSheetItemsContent(
    private val items: List<DownloadSession.Item>,
    private val context: Context,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller has not fixed the scope's state, compare it now: 4 marks it changed, 2
        // unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Same check for index, in the 0x30 bits: 32 marks it changed, 16 unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skip the body only when both params are known unchanged, which is the 0x92 pattern under
        // mask 0x93.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-2020406800)
            sourceInformation(composer, "CN(item)*251@11225L34,252@11291L52,249@11141L221:DownloadManagerSheet.kt#3tkdi1")

            sourceInformationMarkerStart(composer, -65171912, "CC(remember):DownloadManagerSheet.kt#9igjgp")
            // The cancel lambda is rebuilt only when the item instance changes, so it always
            // cancels this row's videoId.
            val cancelChanged = composer.changedInstance(item)
            var cancelValue = composer.rememberedValue()
            if (cancelChanged || cancelValue === Composer.Empty) {
                val newCancel: () -> Unit = { Downloads.cancel(item.videoId) }
                cancelValue = newCancel
                composer.updateRememberedValue(cancelValue)
            }
            val onCancel = cancelValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            val ctx = context
            sourceInformationMarkerStart(composer, -65169782, "CC(remember):DownloadManagerSheet.kt#9igjgp")
            // Retry captures both context and item, so a change to either rebuilds it.
            val retryChanged = composer.changedInstance(ctx) or composer.changedInstance(item)
            var retryValue = composer.rememberedValue()
            if (retryChanged || retryValue === Composer.Empty) {
                // Retry enqueues the same song and source again.
                val newRetry: () -> Unit = { Downloads.enqueue(ctx, item.song, item.from) }
                retryValue = newRetry
                composer.updateRememberedValue(retryValue)
            }
            val onRetry = retryValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            DownloadManagerRow(
                item,
                onCancel,
                onRetry,
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping reuses the row already emitted for this index.
            composer.skipToGroupEnd()
        }
    }
}
