/*
 * Tests how StreamResolver turns a video id into a playable audio URL. It tries the player
 * endpoint first and falls back to extraction when that endpoint refuses. It also ranks formats
 * against the playback quality setting. Served URLs are probed with a four-byte range request and
 * must answer 206 with a RIFF header. A fixed player JSON and hand-built AudioStream candidates
 * check the ranking and picking rules without the network.
 */
package com.music.bitchord.data.innertube

import com.music.bitchord.TestServer
import com.music.bitchord.data.Http
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.DownloadQuality
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.DeliveryMethod

@RunWith(RobolectricTestRunner::class)
class StreamResolverTest {
    @Before
    fun attach() {
        TestServer.attach()
        // Two tests switch the global setting to LOW, so every test is reset to HIGH before it
        // runs.
        AppSettings.setPlaybackQuality(DownloadQuality.HIGH)
    }

    /** The first four bytes of [url] as a range request gets them, with the answer's status. */
    private fun head(url: String): Pair<Int, String> =
        Http.okHttp.newCall(Request.Builder().url(url).header("Range", "bytes=0-3").build()).execute().use {
            // use closes the response. The status and the body text are returned as a pair.
            it.code to it.body!!.string()
        }

    @Test
    fun resolvesACatalogueSongToAServedUrl() = runBlocking {
        val url = StreamResolver.resolve("stdSong0003")
        assertTrue(url, url.startsWith(TestServer.standIn.baseUrl))
        assertEquals(206 to "RIFF", head(url))
        // A second resolve comes from the cache.
        assertEquals(url, StreamResolver.resolve("stdSong0003"))
        // The content length must be known and larger than 44 bytes.
        assertTrue(StreamResolver.contentLength("stdSong0003")!! > 44)
    }

    @Test
    fun extractionTakesOverWhenThePlayerRefuses() = runBlocking {
        // A stale session cookie makes the player endpoint answer 401; extraction asks without it.
        Innertube.cookie = "SAPISID=stale"
        try {
            // A refused player call yields null instead of throwing, which leaves room for
            // extraction.
            assertEquals(null, StreamResolver.playerStream("stdSong0006", RankForResolve(StreamResolver), LinkedHashMap()))
            val stream = StreamResolver.resolveUncached("stdSong0006")
            // The extracted stream must be audio/webm, and its URL must end in 251.
            assertEquals("audio/webm" to "251", stream.mime to stream.url.substringAfterLast('/'))
            assertEquals(206 to "RIFF", head(stream.url))
        } finally {
            // Clears the stale cookie even if an assertion failed, since Innertube's cookie
            // outlasts this test.
            Innertube.cookie = null
        }
    }

    /**
     * Holds four audio formats and one video format. Format 249 carries a signatureCipher in place
     * of a url.
     */
    private val player = Json.parseToJsonElement(
        """{"streamingData":{"adaptiveFormats":[
            {"itag":140,"mimeType":"audio/mp4; codecs=\"mp4a.40.2\"","averageBitrate":130000,"url":"https://a/140"},
            {"itag":251,"mimeType":"audio/webm; codecs=\"opus\"","averageBitrate":160000,"url":"https://a/251"},
            {"itag":250,"mimeType":"audio/webm; codecs=\"opus\"","averageBitrate":70000,"url":"https://a/250"},
            {"itag":249,"mimeType":"audio/webm; codecs=\"opus\"","averageBitrate":50000,"signatureCipher":"s=x"},
            {"itag":137,"mimeType":"video/mp4","averageBitrate":900000,"url":"https://a/137"}]}}""",
    ).jsonObject

    @Test
    fun rankingKeepsUnderTheCapThenTheSmallestAbove() {
        AppSettings.setPlaybackQuality(DownloadQuality.HIGH)
        // At HIGH the video format is dropped, the others rank best first, and the ciphered 249
        // comes last.
        assertEquals(listOf(251, 140, 250, 249), StreamResolver.rankForPlayback(player).map { it.itag })
        AppSettings.setPlaybackQuality(DownloadQuality.LOW)
        // Under 70 kbps best first, then above it smallest first; a ciphered format always last.
        assertEquals(listOf(250, 140, 251, 249), StreamResolver.rankForPlayback(player).map { it.itag })
        // With a limit of 128, only the Opus formats under it are kept: 250 and then 249. Format
        // 251 at 160 and the AAC 140 are dropped.
        assertEquals(listOf(250, 249), StreamResolver.pickOpus(player, 128).map { it.itag })
    }

    @Test
    fun extractedStreamsPickedUnderTheCeiling() {
        val aac = AudioStream("https://a/140", MediaFormat.M4A, DeliveryMethod.PROGRESSIVE_HTTP, 130)
        val opus = AudioStream("https://a/251", MediaFormat.WEBMA_OPUS, DeliveryMethod.PROGRESSIVE_HTTP, 160)
        val candidates = listOf(130 to aac, 160 to opus)
        // At HIGH, Opus at 160 is chosen over AAC at 130.
        assertSame(opus, StreamResolver.pickForQuality(candidates))
        // Neither 130 nor 160 fits under 100, so underCeiling gives null.
        assertEquals(null, StreamResolver.underCeiling(candidates, 100))
        AppSettings.setPlaybackQuality(DownloadQuality.LOW)
        // Nothing fits 70 kbps: the smallest above it plays.
        assertSame(aac, StreamResolver.pickForQuality(candidates))
        assertEquals("audio/webm", StreamResolver.getMime(opus))
        assertTrue(StreamResolver.isWebmOpus(opus) && !StreamResolver.isWebmOpus(aac))
    }
}
