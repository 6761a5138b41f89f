package com.music.bitchord

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.music.bitchord.data.NerdStats
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.model.Song

internal suspend fun copyTrackLog(song: Song, clipboard: ClipboardManager, context: Context) {
    // Builds the track log from the song and the current engine stats.
    val log = TrackLog.forTrack(song, NerdStats.current.value)
    clipboard.setText(AnnotatedString(log))
    // Count the lines actually produced.
    val lineCount = log.lineSequence().count()
    // The count is passed twice: once to pick the plural form, once as the format argument.
    // lineSequence counts an empty log as 1 line, and "a\nb\n" as 3.
    Toast.makeText(
        context,
        context.resources.getQuantityString(R.plurals.log_copied_line_count, lineCount, lineCount),
        Toast.LENGTH_SHORT,
    ).show()
}
