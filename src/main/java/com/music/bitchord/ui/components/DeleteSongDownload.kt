/*
 * Deletes the stored download of a song by its video id, through Downloads.
 */
package com.music.bitchord.ui.components

import android.content.Context

import com.music.bitchord.data.model.Song
import com.music.bitchord.download.Downloads

internal suspend fun deleteSongDownload(context: Context, song: Song) {
    Downloads.delete(context, song.videoId)
}
