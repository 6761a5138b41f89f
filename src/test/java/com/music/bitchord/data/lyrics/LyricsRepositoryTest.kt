package com.music.bitchord.data.lyrics

import com.music.bitchord.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricsRepositoryTest {
    @Before
    fun attach() {
        TestServer.attach()
    }

    // stdSong0001: "Neon Harbor" by Nova Lights, 184 s, has lyrics.
    private fun neonHarbor(order: List<LyricsSource>, durationMs: Long = 184_000, perfect: Boolean = false, id: String = "stdSong0001") =
        runBlocking { LyricsRepository.lyrics(id, "Neon Harbor", "Nova Lights", durationMs, "Midnight Signals", order.toSet(), order, perfect) }

    @Test
    fun firstEnabledProviderInOrderGivesSyncedLines() {
        val lrclib = neonHarbor(listOf(LyricsSource.LRCLIB, LyricsSource.NETEASE))!!
        assertEquals(LyricsSource.LRCLIB, lrclib.source)
        // LRCLIB's first line starts at 5 s.
        assertEquals(5_000L, lrclib.lines.first().timeMs)
        assertEquals("Neon Harbor Nova Lights", lrclib.lines.first().text)
        val netease = neonHarbor(listOf(LyricsSource.NETEASE, LyricsSource.LRCLIB))!!
        assertEquals(LyricsSource.NETEASE, netease.source)
        // NetEase answers with every line word-synced.
        assertTrue(netease.lines.all { it.isWordSynced })
    }

    @Test
    fun fallsThroughWhenAProviderHasNothingOrOnlyPlainText() {
        // LRCLIB only matches within 2 s of the duration, so it has nothing here.
        assertEquals(LyricsSource.NETEASE, neonHarbor(listOf(LyricsSource.LRCLIB, LyricsSource.NETEASE), durationMs = 200_000)!!.source)
        // Genius's unsynced text gives way to synced lines further down the order…
        assertEquals(LyricsSource.LRCLIB, neonHarbor(listOf(LyricsSource.GENIUS, LyricsSource.LRCLIB))!!.source)
        // …and is the answer when nobody has synced lines, headers included.
        val genius = neonHarbor(listOf(LyricsSource.LRCLIB, LyricsSource.GENIUS), durationMs = 200_000)!!
        assertEquals(LyricsSource.GENIUS, genius.source)
        // Genius's section headers are kept as lines.
        assertEquals("[Verse 1]", genius.lines.first().text)
        // With syllable sync preferred, a later word-synced answer beats an earlier line-synced one.
        assertEquals(LyricsSource.NETEASE, neonHarbor(listOf(LyricsSource.LRCLIB, LyricsSource.NETEASE), perfect = true)!!.source)
    }

    @Test
    fun nullWhenNoProviderHasLyrics() = runBlocking {
        // stdSong0003 "Afterglow Avenue" has no lyrics anywhere.
        assertNull(LyricsRepository.lyrics("stdSong0003", "Afterglow Avenue", "Nova Lights", 176_000, null, LyricsSource.entries.toSet(), LyricsSource.entries, false))
        // An empty order enables no provider, so the answer is null.
        assertNull(neonHarbor(emptyList()))
    }
}
