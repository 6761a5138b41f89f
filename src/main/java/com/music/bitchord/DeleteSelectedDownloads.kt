/*
 * Deletes the download of each selected song in list order, keyed by videoId; an exception from
 * one deletion skips the rest.
 */
package com.music.bitchord

import android.content.Context
import com.music.bitchord.data.model.Song
import com.music.bitchord.download.Downloads

internal suspend fun deleteSelectedDownloads(selected: List<Song>, context: Context) {
    selected.forEach { Downloads.delete(context, it.videoId) }
}
