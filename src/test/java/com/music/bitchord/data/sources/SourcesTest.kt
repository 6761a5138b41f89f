/*
 * Tests choosing an audio source against the test server. SourceResolver looks for a better copy
 * of a track on a source ranked above YouTube and picks it by format rank. The pure ranking rules
 * are tested directly. The tests also cover searching the other source and TrackMatcher's duration
 * parsing and title, artist and length matching.
 */
package com.music.bitchord.data.sources

import com.music.bitchord.TestServer
import com.music.bitchord.data.Http
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.DownloadQuality
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val youtube = SourceConfig("youtube", SourceKind.YOUTUBE)
    private val saavn = SourceConfig("jiosaavn", SourceKind.JIOSAAVN)

    // stdSong0001 "Neon Harbor" has a lossless copy on the other source; stdSong0003 does not.
    private val neonHarbor = TrackMatcher.Target("Neon Harbor", "Nova Lights", 184)
    private val afterglow = TrackMatcher.Target("Afterglow Avenue", "Nova Lights", 176)

    @Before
    fun attach() {
        TestServer.attach()
        // The other source is ranked first and lossless quality is requested, which is the setup
        // under which the other source is consulted.
        AppSettings.setSources(listOf(saavn, youtube))
        AppSettings.setPlaybackQuality(DownloadQuality.LOSSLESS)
    }

    @Test
    fun losslessCopyRankedAboveYouTubeWins() = runBlocking {
        val stream = SourceResolver.substituteForYouTube(neonHarbor)!!
        assertEquals(true, stream.format.isLossless)
        assertTrue(stream.format.identity.isId)
        // Fetching only bytes 0 to 3 checks the substituted URL really serves FLAC and honours
        // range requests, answering 206 Partial Content.
        val type = Http.okHttp.newCall(Request.Builder().url(stream.url).header("Range", "bytes=0-3").build()).execute()
            .use { "${it.code} ${it.header("Content-Type")}" }
        assertEquals("206 audio/flac", type)

        assertEquals("flac", SourceResolver.forDownload(neonHarbor, StreamRequest.Lossless)!!.format.codec)
        // No lossless copy: the other source's 320 kbps AAC still beats YouTube's.
        assertEquals(320, SourceResolver.forDownload(afterglow, StreamRequest.Lossless)!!.format.bitrateKbps)
        // Ranked below YouTube, the other source is not asked at all.
        AppSettings.setSources(listOf(youtube, saavn))
        // Once YouTube is ranked first, both download and playback substitution return null for
        // the same track.
        assertNull(SourceResolver.forDownload(neonHarbor, StreamRequest.Lossless))
        assertNull(SourceResolver.substituteForYouTube(neonHarbor))
    }

    @Test
    fun betterCopyRules() {
        val flac = StreamFormat(codec = "flac", isLossless = true)
        val aac = StreamFormat(codec = "aac", bitrateKbps = 320, isLossless = false)
        assertTrue(SourceResolver.isBetter(flac, aac))
        assertFalse(SourceResolver.isBetter(aac, flac))
        // Of different identities, a taller frame outranks lossless; then sample rate, then bitrate.
        val hiRes = StreamFormat(codec = "alac", bitDepth = 24, identity = StreamFormat.Identity.ID)
        assertTrue(SourceResolver.isBetter(hiRes, flac))
        // The higher sample rate wins even against a bitrate of 500 over 320.
        assertTrue(SourceResolver.isBetter(aac.copy(sampleRate = 48_000), aac.copy(sampleRate = 44_100, bitrateKbps = 500)))
        // 96 kbps AAC does not beat YouTube's AAC while 160 kbps does, so the cut-off lies between
        // the two.
        assertFalse(SourceResolver.beatsYouTubeAac(aac.copy(bitrateKbps = 96)))
        assertTrue(SourceResolver.beatsYouTubeAac(aac.copy(bitrateKbps = 160)))
        // MEDIUM quality is expected to map to a 128 kbps cap, and LOSSLESS to an uncapped
        // lossless request.
        assertEquals(StreamRequest.Capped(128), SourceResolver.requestFor(DownloadQuality.MEDIUM))
        assertEquals(StreamRequest.Lossless, SourceResolver.requestFor(DownloadQuality.LOSSLESS))
    }

    @Test
    fun otherSourceSearchListsExplicitFirstWithTrackKeys() = runBlocking {
        val source = SourceRegistry.activeForPlayback().first { it.kind == SourceKind.JIOSAAVN }
        val songs = source.search("Nova Lights", 12)
        assertEquals(7, songs.size)
        assertEquals(listOf(true, true), songs.take(2).map { it.isExplicit })
        assertTrue(songs.drop(2).none { it.isExplicit })
        // The result's videoId is a track key that decodes back to the source id and that source's
        // own track id.
        assertEquals("jiosaavn" to "jsstdSong0001", SourceRegistry.parseTrackKey(songs.first { it.title == "Neon Harbor" }.videoId))
        assertEquals("LOSSLESS", songs.first { it.title == "Neon Harbor" }.sourceQuality)
    }

    @Test
    fun matcherRules() {
        // "m:ss" and "h:mm:ss" are both accepted: 1×3600 + 2×60 + 3 = 3723. Text that is not a
        // time gives null.
        assertEquals(184, TrackMatcher.secondsOf("3:04"))
        assertEquals(3723, TrackMatcher.secondsOf("1:02:03"))
        assertNull(TrackMatcher.secondsOf("soon"))
        fun song(title: String, artist: String, length: String) =
            com.music.bitchord.data.model.Song("v", title, artist, null, durationText = length)
        val target = TrackMatcher.Target("Neon Harbor (Remastered)", "Nova Lights", 184)
        // The target's "(Remastered)" suffix does not stop a plain-title match. With both flags
        // false, a different artist and a 6-second gap are still accepted.
        assertEquals("Neon Harbor", TrackMatcher.matching(listOf(song("Neon Harbor", "Other", "3:10")), target, false, false)?.title)
        // Setting the first flag rejects the same candidate. With both set, even an exact 3:04
        // length does not rescue the wrong artist.
        assertNull(TrackMatcher.matching(listOf(song("Neon Harbor", "Other", "3:10")), target, true, false))
        assertNull(TrackMatcher.matching(listOf(song("Neon Harbor", "Other", "3:04")), target, true, true))
        // A video title in "Artist - Title" form, with isVideo set, is expected to match a song
        // whose artist field contains the target artist and whose length is 1 second off.
        val video = target.copy(title = "Nova Lights - Neon Harbor", isVideo = true)
        assertNotNull(TrackMatcher.matching(listOf(song("Neon Harbor", "Nova Lights & Guest", "3:05")), video, true, true))
    }
}
