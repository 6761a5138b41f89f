/*
 * Records plays into ListeningStats and exports them with Backup to a file. It then wipes app
 * storage, imports the file back, and expects the same monthly summaries, with a second import
 * adding nothing. A truncated JSON file must fail to import and leave the store empty.
 */
package com.music.bitchord.data.stats

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.data.model.Song
import com.music.bitchord.ui.screens.countOfMonths
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Returns epoch milliseconds for 20:00 local time on the given month and day of a fixed year,
     * so the month each play falls in does not depend on the time zone.
     */
    private fun at(month: Int, day: Int) = LocalDateTime.of(2026, month, day, 20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun exportThenImportIntoAFreshStoreGivesTheSameCounts() = runBlocking {
        val song = Song("stdSong0001", "Neon Harbor", "Nova Lights", null, albumName = "Midnight Signals")
        // Three plays are spread over two months, one in the first month and two in the next, and
        // the months are listed newest first.
        ListeningStats.record(context, song, at(1, 31), 184_000)
        ListeningStats.record(context, song, at(2, 1), 90_000)
        ListeningStats.record(context, song.copy(videoId = "stdSong0008", title = "Drift Wood"), at(2, 2), 205_000)
        val recorded = ListeningStats.months(context)
        assertEquals(listOf("2026-02", "2026-01"), recorded.map { it.month })

        val file = Uri.fromFile(File(context.cacheDir, "stats-backup.json"))
        // Export reports how many months it wrote, which is 2 here.
        assertEquals(2, Backup.exportTo(context, file).getOrThrow())
        // Deleting everything under filesDir stands in for a fresh install, as the empty months
        // list then shows.
        context.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
        assertTrue(ListeningStats.months(context).isEmpty())

        assertEquals(2, Backup.importFrom(context, file).getOrThrow().months)
        assertEquals(recorded, ListeningStats.months(context))
        // Importing the same file again adds nothing.
        Backup.importFrom(context, file).getOrThrow()
        assertEquals(recorded, ListeningStats.months(context))
        // The count string for 2 months uses the plural form.
        assertEquals("2 months of listening", countOfMonths(context, 2))
    }

    @Test
    fun aBrokenFileFailsAndChangesNothing() = runBlocking {
        // The JSON is cut off inside the months array.
        val broken = File(context.cacheDir, "broken.json").apply { writeText("{\"months\": [") }
        assertTrue(Backup.importFrom(context, Uri.fromFile(broken)).isFailure)
        // Nothing from the broken file is partly applied.
        assertTrue(ListeningStats.months(context).isEmpty())
    }
}
