/*
 * Lists the device's audio files as Song objects so local tracks can be played through the same
 * code as streamed ones. One MediaStore query returns the rows flagged as music, sorted by title
 * ignoring case. Each row becomes a Song whose id has the "local:" prefix, whose artwork is its
 * album's art URI and whose local URI is its content URI. Without the read permission the result
 * is an empty list.
 */
package com.music.bitchord.data

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Music files on the device, read from MediaStore. */
object LocalMediaRepository {
    /** Whether the app may read the device's audio files. */
    fun hasStoragePermission(context: Context): Boolean {
        // From API 33 audio access has its own permission; older versions need the general storage
        // read permission.
        val permission = if (Build.VERSION.SDK_INT >= 33) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Every music file MediaStore knows, by title. Each becomes a song whose id is "local:" plus its
     * MediaStore id and whose local URI is its content URI; nothing without the read permission.
     */
    suspend fun getLocalMusic(context: Context): List<Song> = withContext(Dispatchers.IO) {
        // Returning early avoids a query that would fail without the permission.
        if (!hasStoragePermission(context)) return@withContext emptyList()
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
        )
        val songs = mutableListOf<Song>()
        // A null cursor from the resolver leaves the list empty.
        context.contentResolver.query(
            collection, projection, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
            "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC",
        )?.use { cursor ->
            val id = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val title = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val album = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val duration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            // Each row is read in the query's sort order, so the list stays sorted by title.
            while (cursor.moveToNext()) {
                val mediaId = cursor.getLong(id)
                // Whole seconds from milliseconds: 245000 ms gives 245 s and the text "4:05". A
                // duration of zero or less gives no text.
                val seconds = cursor.getLong(duration) / 1000
                // A row with no title hits the continue inside the constructor call and is
                // skipped, so no Song is added for it.
                songs += Song(
                    videoId = "local:$mediaId",
                    title = cursor.getString(title) ?: continue,
                    // MediaStore reports a missing tag as "<unknown>".
                    artist = cursor.getString(artist)?.takeUnless { it == MediaStore.UNKNOWN_STRING }.orEmpty(),
                    thumbnailUrl = ContentUris.withAppendedId(ALBUM_ART, cursor.getLong(albumId)).toString(),
                    durationText = if (seconds > 0) "%d:%02d".format(seconds / 60, seconds % 60) else null,
                    albumName = cursor.getString(album)?.takeUnless { it == MediaStore.UNKNOWN_STRING },
                    localUri = ContentUris.withAppendedId(collection, mediaId).toString(),
                )
            }
        }
        songs
    }

    /**
     * The base URI that album ids are appended to for artwork.
     */
    private val ALBUM_ART: Uri = Uri.parse("content://media/external/audio/albumart")
}
