/*
 * Suspending pass-through to Downloads.deleteCollection for one collection id, returning its
 * result.
 */
package com.music.bitchord

import android.content.Context
import com.music.bitchord.download.Downloads

internal suspend fun deleteCollectionDownloads(context: Context, id: String) =
    Downloads.deleteCollection(context, id)
