/*
 * Stands in for the platform MediaStore: inserts create in-memory rows with increasing ids. Each
 * row's bytes live in a temp-folder file named by the row id, opened through openFile. Queries
 * find a row either by the numeric id at the end of the URI or by display name and relative path.
 * Deleting a row also deletes its file. Tests call fileOf to reach the bytes behind a returned
 * URI.
 */
package com.music.bitchord.download

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files

/** MediaStore for Robolectric (which has none): rows kept in memory, each row's bytes in a temp file. */
class TestMediaStore : ContentProvider() {
    /**
     * Rows are keyed by id. Each holds a copy of the values inserted and any later updates.
     */
    private val rows = mutableMapOf<Long, ContentValues>()
    private val folder: File = Files.createTempDirectory("media").toFile()

    /**
     * The file is named by the URI's id, whether or not a row exists for it.
     */
    fun fileOf(uri: Uri) = File(folder, ContentUris.parseId(uri).toString())

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The new id is one more than the highest in use, starting at 1. For rows {1, 2} it is 3,
        // so an id can be reused after the highest row is deleted.
        val id = (rows.keys.maxOrNull() ?: 0) + 1
        rows[id] = ContentValues(values!!)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // A numeric last path segment means a lookup by id. Otherwise the selection string is
        // ignored and args[0] and args[1] are compared with the display name and the relative
        // path.
        val id = uri.lastPathSegment?.toLongOrNull()
        val hits = rows.filter { (key, row) ->
            if (id != null) key == id
            else row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == args?.get(0) && row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) == args?.get(1)
        }
        return MatrixCursor(projection!!).apply {
            // The _ID column is filled from the map key, since rows do not store their own id.
            hits.forEach { (key, row) -> addRow(projection.map { if (it == MediaStore.MediaColumns._ID) key else row.get(it) }) }
        }
    }

    /**
     * Values are merged into the existing row. The result is 1 when the row exists and 0 when it
     * does not.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        rows[ContentUris.parseId(uri)]?.let { it.putAll(values!!); 1 } ?: 0

    /**
     * The file is deleted only when a row was removed.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null) { fileOf(uri).delete(); 1 } else 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * The MIME type comes from the row, so an unknown id gives null.
     */
    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
}
