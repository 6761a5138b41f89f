package com.music.bitchord.data.stats

import android.content.Context
import android.net.Uri
import com.music.bitchord.data.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import java.text.DateFormat
import java.util.Date

/** Export and import of the listening stats as one JSON file. */
object Backup {
    @Serializable
    private data class Contents(val exportedAtMs: Long, val months: List<ListeningMonth>)

    /** What an import brought in: how many months, and [from] when the file was exported. */
    data class Imported(val months: Int, val from: String)

    /** Writes every recorded month to [target]; the result is the number of months written. */
    suspend fun exportTo(context: Context, target: Uri): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val months = ListeningStats.months(context)
            val text = Http.json.encodeToString(Contents.serializer(), Contents(System.currentTimeMillis(), months))
            val out = context.contentResolver.openOutputStream(target, "wt") ?: error("Cannot write $target")
            out.use { it.write(text.toByteArray()) }
            months.size
        }
    }

    /** Reads a file written by [exportTo] from [source] and merges its plays into the store. */
    suspend fun importFrom(context: Context, source: Uri): Result<Imported> = withContext(Dispatchers.IO) {
        runCatching {
            val input = context.contentResolver.openInputStream(source) ?: error("Cannot read $source")
            val backup = Http.json.decodeFromString(Contents.serializer(), input.use { it.readBytes().decodeToString() })
            ListeningStats.merge(context, backup.months)
            Imported(backup.months.size, DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(backup.exportedAtMs)))
        }
    }
}
