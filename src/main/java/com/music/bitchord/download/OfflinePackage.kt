package com.music.bitchord.download

import android.content.Context
import android.net.Uri
import com.music.bitchord.data.Http
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** One piece of a manifest's audio: [url], from byte [start], [length] bytes (-1: to the end). */
internal class ManifestPart(val url: String, val start: Long, val length: Long)

/** Fetches a manifest's text through the app's client, with the stream's [headers]. */
internal suspend fun fetchManifest(url: String, headers: Map<String, String>): ByteArray = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
    Http.okHttp.newCall(request).execute().use {
        if (!it.isSuccessful) throw HttpStatusException(it.code)
        it.body!!.bytes()
    }
}

/**
 * Saves an offline package in the app's files: the [parts] joined into one `audio.<extension>`
 * (init segment first, so it plays as one file), with `lyrics.lrc` and `cover` beside it.
 * Progress counts parts. Returns the audio file's URI.
 */
internal suspend fun savePackage(
    context: Context, id: String, parts: List<ManifestPart>, extension: String, headers: Map<String, String>,
    onProgress: (Long, Long) -> Unit, lyrics: LyricsTag.Embeddable?, artwork: MediaTagger.Artwork?,
): Uri {
    val folder = File(context.filesDir, "offline/$id").apply { deleteRecursively(); mkdirs() }
    val audio = File(folder, "audio.$extension")
    try {
        audio.outputStream().use { out ->
            parts.forEachIndexed { index, part ->
                val range = if (part.length >= 0) "bytes=${part.start}-${part.start + part.length - 1}" else "bytes=${part.start}-"
                Downloader.fetchDirect(part.url, headers + ("Range" to range), out) { _, _ -> }
                onProgress(index + 1L, parts.size.toLong())
            }
        }
        lyrics?.text?.let { File(folder, "lyrics.lrc").writeText(it) }
        artwork?.let { File(folder, "cover").writeBytes(it.bytes) }
    } catch (t: Throwable) {
        folder.deleteRecursively()
        throw t
    }
    return Uri.fromFile(audio)
}
