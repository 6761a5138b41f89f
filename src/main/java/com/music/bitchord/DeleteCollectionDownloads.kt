package com.music.bitchord

import android.content.Context
import com.music.bitchord.download.Downloads

/**
 * Returns whatever deleteCollection returns; the id is passed on unchecked.
 */
private suspend fun deleteCollectionDownloads(context: Context, id: String) =
    Downloads.deleteCollection(context, id)
