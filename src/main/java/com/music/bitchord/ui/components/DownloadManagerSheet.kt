/*
 * Shows the downloads held in DownloadSession.items in a modal sheet. The list is collected with
 * lifecycle awareness, so each progress change redraws the rows. Header buttons call
 * Downloads.cancelAll and DownloadSession.clearFinished directly as function references. Rows come
 * from a builder made from the current list and context, keyed by video id. DownloadManagerRow
 * draws one item from its DownloadState and leaves cancelling and retrying to the callbacks it is
 * given.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.*
import androidx.compose.material.icons.*
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.text.style.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import coil3.compose.*
import com.music.bitchord.R
import com.music.bitchord.download.*

/** The downloads asked for this session with their progress; rows cancel or retry, the header cancels all or clears the finished. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadManagerSheet(onDismiss: () -> Unit) {
    val items by DownloadSession.items.collectAsStateWithLifecycle()
    val context = LocalContext.current
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.downloads), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Cancel-all goes to Downloads, while clearing goes to DownloadSession, which owns the
            // list this sheet reads.
            TextButton(onClick = Downloads::cancelAll, content = DownloadManagerSheetSlots.cancelAllLabel)
            TextButton(onClick = DownloadSession::clearFinished, content = DownloadManagerSheetSlots.clearLabel)
        }
        // An empty list, including right after clearing when nothing else remains, shows the
        // message instead of the list.
        if (items.isEmpty()) {
            MessageState(stringResource(R.string.nothing_downloading))
        } else {
            // The row builder is made again on each recomposition from the current list, then
            // called with each row's index.
            val row = DownloadManagerSheetItemsContent(items, context)
            LazyColumn(Modifier.padding(bottom = 24.dp)) {
                // Each key is the item's videoId. Lazy list keys must be unique, so the same
                // videoId twice in the list would fail, while distinct keys let rows keep their
                // identity as items are added or cleared.
                items(
                    items.size,
                    DownloadManagerSheetItemsKey({ (it as DownloadSession.Item).videoId }, items),
                    DownloadManagerSheetItemsContentType(DownloadManagerSheetItemsNullContentType, items),
                ) { row(this, it) }
            }
        }
    }
}

/** One download: artwork, title, where it stands (with a progress bar while running), and cancel or retry. */
@Composable
fun DownloadManagerRow(item: DownloadSession.Item, onCancel: () -> Unit, onRetry: () -> Unit) {
    // The state is read once, so every branch below and the smart casts to Running and Failed see
    // the same value.
    val state = item.state
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given, since the title beside the artwork already names the
        // song.
        AsyncImage(item.song.thumbnailUrl, null, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.song.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            Text(
                when (state) {
                    DownloadState.Queued -> stringResource(R.string.queued)
                    is DownloadState.Running -> stringResource(R.string.downloading_progress, (state.fraction * 100).toInt())
                    DownloadState.Done -> stringResource(R.string.downloaded)
                    is DownloadState.Failed -> state.message
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
                color = if (state is DownloadState.Failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The bar exists only while Running. Passing the fraction as a lambda lets the
            // indicator read it when it draws.
            if (state is DownloadState.Running) LinearProgressIndicator({ state.fraction }, Modifier.fillMaxWidth())
        }
        // Finished rows get no button. Queued and Running rows get cancel, and Failed rows get
        // retry.
        if (state != DownloadState.Done) {
            val failed = state is DownloadState.Failed
            IconButton(onClick = if (failed) onRetry else onCancel) {
                if (failed) Icon(Icons.Rounded.Refresh, stringResource(R.string.retry)) else Icon(Icons.Rounded.Close, stringResource(R.string.cancel))
            }
        }
    }
}
