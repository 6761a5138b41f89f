package com.music.bitchord.data.lyrics

import android.content.Context
import android.net.Uri
import com.music.bitchord.data.DebugLog
import com.music.bitchord.download.MediaTagger
import java.io.File
import kotlinx.coroutines.CancellationException

/** Lyrics a file on the device carries itself. */
object EmbeddedLyrics {
    /**
     * The lyrics tag of the file at [uri] (or the `lyrics.lrc` beside an offline package), parsed as
     * LRC, or as plain lines when it has no time stamps; null when there are none or it can't be read.
     */
    suspend fun forUri(context: Context, uri: String): List<LyricLine>? {
        val parsed = Uri.parse(uri)
        val text = try {
            // Only file: URIs look for the sidecar, and a sidecar wins over the file's own tag.
            parsed.path?.takeIf { parsed.scheme == "file" }?.let { File(File(it).parentFile, "lyrics.lrc") }?.takeIf { it.exists() }?.readText()
                ?: MediaTagger.lyricsOf(context, parsed)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            DebugLog.w("BitChord", "couldn't read lyrics of $uri: ${e.message}")
            null
        } ?: return null
        // Plain lines are tried only when no time stamps parse. Both empty gives null.
        return parseLrc(text).ifEmpty { parsePlain(text) }.ifEmpty { null }
    }
}
