package com.music.bitchord.download

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.Http
import com.music.bitchord.data.model.Song
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.TagOptionSingleton
import org.jaudiotagger.tag.images.AndroidArtwork
import org.jaudiotagger.tag.reference.PictureTypes

/** Writes title, artist, album, lyrics and cover into saved files (through jaudiotagger). */
object MediaTagger {
    /** Cover image bytes and their MIME type. */
    class Artwork(val bytes: ByteArray, val mimeType: String)

    private val TAGGABLE = setOf("mp3", "m4a", "flac", "ogg", "wav")

    init {
        // Keeps jaudiotagger off javax.imageio, which Android lacks.
        TagOptionSingleton.getInstance().isAndroid = true
    }

    /** Whether a file with this extension can hold tags. */
    fun carriesTags(extension: String): Boolean = extension.lowercase() in TAGGABLE

    /** The track's cover, or null when it has none or it could not be fetched (the download goes on without). */
    suspend fun artworkFor(track: Song): Artwork? {
        val url = track.thumbnailUrl ?: return null
        return try {
            val response = Http.client.get(url)
            if (!response.status.isSuccess()) return null
            Artwork(response.bodyAsBytes(), response.headers[HttpHeaders.ContentType]?.substringBefore(';') ?: "image/jpeg")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            DebugLog.w("BitChord", "no cover for ${track.videoId}: ${e.message}")
            null
        }
    }

    /**
     * Tags the file at the `file:` [uri] (read as [extension]) with [track]'s details, [lyrics] and
     * [artwork]; a container that holds no tags is left as it is.
     */
    suspend fun embed(context: Context, uri: Uri, track: Song, extension: String, lyrics: LyricsTag.Embeddable?, artwork: Artwork?) =
        withContext(Dispatchers.IO) {
            if (!carriesTags(extension)) return@withContext
            val file = AudioFileIO.readAs(File(uri.path!!), extension)
            val tag = file.tagOrCreateAndSetDefault
            tag.setField(FieldKey.TITLE, track.title)
            tag.setField(FieldKey.ARTIST, track.artist)
            track.albumName?.let { tag.setField(FieldKey.ALBUM, it) }
            lyrics?.text?.let { tag.setField(FieldKey.LYRICS, it) }
            if (artwork != null) {
                tag.deleteArtworkField()
                tag.setField(SizedArtwork(artwork))
            }
            file.commit()
        }

    /** The lyrics tag of the file at [uri] (copied aside first when it is a content URI), or null. */
    internal suspend fun lyricsOf(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        val name = if (uri.scheme == "file") uri.lastPathSegment.orEmpty()
        else context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }.orEmpty()
        val extension = name.substringAfterLast('.', "").lowercase()
        if (!carriesTags(extension)) return@withContext null
        val local = if (uri.scheme == "file") File(uri.path!!) else File.createTempFile("tags", ".$extension", context.cacheDir).also { copy ->
            context.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } }
        }
        try {
            AudioFileIO.readAs(local, extension).tag?.getFirst(FieldKey.LYRICS)?.takeIf { it.isNotBlank() }
        } finally {
            if (local.path != uri.path) local.delete()
        }
    }
}

/** jaudiotagger's Android artwork, with the picture size (which FLAC and Vorbis pictures record) read through BitmapFactory. */
private class SizedArtwork(artwork: MediaTagger.Artwork) : AndroidArtwork() {
    init {
        binaryData = artwork.bytes
        mimeType = artwork.mimeType
        pictureType = PictureTypes.DEFAULT_ID
    }

    override fun setImageFromData(): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(binaryData, 0, binaryData.size, bounds)
        width = bounds.outWidth
        height = bounds.outHeight
        return true
    }
}
