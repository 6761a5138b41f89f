package com.music.bitchord.data.stats

import android.content.Context
import com.music.bitchord.data.Http
import com.music.bitchord.data.model.Song
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

/** One play: what played, when it started (Unix ms) and for how long. */
@Serializable
data class Play(
    val videoId: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val thumbnailUrl: String? = null,
    val startedAtMs: Long,
    val playedMs: Long,
)

/** The plays of one calendar month, [month] as "yyyy-MM". */
@Serializable
data class ListeningMonth(val month: String, val plays: List<Play>)

/**
 * The plays the playback service records, kept on this device in month buckets (the local month the
 * play started in). Replay reads them; [Backup] exports and imports them.
 */
object ListeningStats {
    private val serializer = ListSerializer(ListeningMonth.serializer())

    private fun file(context: Context) = File(context.filesDir, "listening_stats.json")

    /** Every recorded month, newest first. */
    fun months(context: Context): List<ListeningMonth> = synchronized(this) {
        val file = file(context)
        if (!file.exists()) emptyList() else Http.json.decodeFromString(serializer, file.readText())
    }

    /** Records that [song] started playing at [startedAtMs] and played for [playedMs]. */
    fun record(context: Context, song: Song, startedAtMs: Long, playedMs: Long) {
        val month = YearMonth.from(Instant.ofEpochMilli(startedAtMs).atZone(ZoneId.systemDefault())).toString()
        merge(context, listOf(ListeningMonth(month, listOf(Play(song.videoId, song.title, song.artist, song.albumName, song.thumbnailUrl, startedAtMs, playedMs)))))
    }

    /** Adds [months] to the store; a play already there (same song and start) is kept once. */
    internal fun merge(context: Context, months: List<ListeningMonth>) = synchronized(this) {
        val byMonth = months(context).associate { it.month to it.plays }.toMutableMap()
        months.forEach { m -> byMonth[m.month] = (byMonth[m.month].orEmpty() + m.plays).distinctBy { it.videoId to it.startedAtMs } }
        val merged = byMonth.map { (month, plays) -> ListeningMonth(month, plays.sortedBy { it.startedAtMs }) }.sortedByDescending { it.month }
        file(context).writeText(Http.json.encodeToString(serializer, merged))
    }
}
