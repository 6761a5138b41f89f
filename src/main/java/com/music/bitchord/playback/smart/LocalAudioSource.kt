package com.music.bitchord.playback.smart

import android.content.ContentResolver
import android.media.MediaDataSource
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.util.Log
import java.io.IOException
import kotlin.math.min

/**
 * Gives analysis a seekable random-access view of a track the app already holds a local URI to,
 * instead of copying the bytes.
 */
object LocalAudioSource {
    private const val TAG = "BitChordLocalAudio"

    /** True for `file` and `content` URIs. */
    fun isLocal(uri: Uri): Boolean = when (uri.scheme?.lowercase()) {
        "file", "content" -> true
        else -> false
    }

    /** Opens [uri] for seekable reads, or `null` if it is not a real, seekable local file. */
    fun open(resolver: ContentResolver, uri: Uri): MediaDataSource? {
        // Any exception from opening is logged and turned into null, so analysis skips the track
        // instead of failing.
        val pfd = runCatching { resolver.openFileDescriptor(uri, "r") }
            .getOrElse {
                Log.w(TAG, "Cannot open $uri for analysis", it)
                null
            }
            ?: return null
        val length = pfd.statSize
        if (length <= 0) {
            // A provider that reports no size (a pipe, a non-seekable stream) cannot be read at
            // arbitrary offsets.
            Log.w(TAG, "Skipping $uri for analysis: not a seekable file")
            runCatching { pfd.close() }
            return null
        }
        // The returned source owns pfd and closes it on close().
        return Source(pfd, length)
    }

    private class Source(
        private val descriptor: ParcelFileDescriptor,
        private val length: Long,
    ) : MediaDataSource() {
        override fun getSize(): Long = length

        @Throws(IOException::class)
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            // Anything before the start or at/after the end of the source is reported as -1.
            if (position < 0 || position >= length) return -1
            // A zero-length request returns 0 rather than -1, since it is not end of stream.
            if (size <= 0) return 0
            // Cap the read at the bytes that actually remain.
            val toRead = min(size.toLong(), length - position).toInt()
            return try {
                // pread(2) takes the offset as an argument instead of using the descriptor's
                // shared seek position.
                val read = Os.pread(descriptor.fileDescriptor, buffer, offset, toRead, position)
                // A pread that returns nothing is reported as end of stream.
                if (read <= 0) -1 else read
            } catch (e: ErrnoException) {
                // Errno failures are rethrown as the IOException that readAt declares.
                throw IOException("pread of $length bytes at $position failed", e)
            }
        }

        override fun close() {
            // Errors while closing are ignored so close() never throws.
            runCatching { descriptor.close() }
        }
    }
}
