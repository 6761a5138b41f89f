/*
 * Runs downloads end to end under Robolectric, with the test server as the remote and
 * TestMediaStore as the device media store. Each download is queued with Downloads.enqueue, and
 * the test waits on DownloadSession items until the song shows Done or a new failure. It then
 * checks the saved file's tags, reuse, deletion and retry after a failure. The pure route rules
 * for source streams are checked separately, and so is joining an HLS package into one file with
 * its lyrics saved beside it.
 */
package com.music.bitchord.download

import android.net.Uri
import android.provider.MediaStore
import com.music.bitchord.TestServer
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.DownloadQuality
import com.music.bitchord.data.sources.SourceConfig
import com.music.bitchord.data.sources.SourceKind
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.StreamFormat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private lateinit var standIn: StandIn
    /**
     * The property is a getter, so each use asks Robolectric for the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standIn = TestServer.attach()
    }

    /**
     * Registers a fresh TestMediaStore under the MediaStore authority for this test. The returned
     * instance is kept so saved URIs can be mapped to their files.
     */
    private fun mediaStore() = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)

    /**
     * Builds a Song from catalogue data. The artwork URL uses the album colour without its "#".
     * The length is "%d:%02d", so 184 s becomes "3:04".
     */
    private fun song(id: String) = standIn.catalogue.song(id)!!.let { s ->
        Song(
            id, s.title, standIn.catalogue.artist(s.artistId)!!.name, "${standIn.baseUrl}/media/artwork/${standIn.catalogue.album(s.albumId)!!.color.removePrefix("#")}",
            "%d:%02d".format(s.seconds / 60, s.seconds % 60), standIn.catalogue.album(s.albumId)!!.title,
        )
    }

    private fun downloadAndWait(song: Song): DownloadState = runBlocking {
        // A retry must not be answered by the failure the previous attempt left behind.
        val stale = DownloadSession.items.value.firstOrNull { it.videoId == song.videoId }?.state
        Downloads.enqueue(context, song)
        withTimeout(60_000) {
            // A state counts as an answer when it is Done or a Failed that differs from the one
            // left before enqueueing. The whole wait is limited to 60 s.
            DownloadSession.items.first { items -> items.any { it.videoId == song.videoId && (it.state == DownloadState.Done || (it.state is DownloadState.Failed && it.state != stale)) } }
        }.first { it.videoId == song.videoId }.state
    }

    @Test
    fun losslessDownloadIsTaggedListedReusedAndDeleted() {
        val media = mediaStore()
        AppSettings.setDownloadQuality(DownloadQuality.LOSSLESS)
        AppSettings.setSources(listOf(SourceConfig("jiosaavn", SourceKind.JIOSAAVN), SourceConfig("youtube", SourceKind.YOUTUBE)))
        // stdSong0001 has a FLAC copy on the other source (ranked above YouTube) and lyrics.
        val neon = song("stdSong0001")
        assertEquals(DownloadState.Done, downloadAndWait(neon))
        val saved = runBlocking { Downloads.getDownloadedSongs(context) }.single()
        // The format label is "FLAC" because the copy came from the lossless source.
        assertEquals("FLAC", saved.downloadFormat)
        val file = media.fileOf(Uri.parse(saved.localUri!!))
        // The file is read as FLAC, which fails if the bytes are not FLAC.
        val tag = AudioFileIO.readAs(file, "flac").tag
        assertEquals("Neon Harbor", tag.getFirst(FieldKey.TITLE))
        assertEquals("Midnight Signals", tag.getFirst(FieldKey.ALBUM))
        // The embedded lyrics are LRC text, starting with the 5-second stamp of the track's first
        // synced line.
        assertTrue(tag.getFirst(FieldKey.LYRICS).startsWith("[00:05.00]"))
        assertNotNull(tag.firstArtwork)
        // The saved lossless file is reused rather than fetched again.
        assertNull(runBlocking { Downloads.prepare(context, neon) }.route)

        // Deleting through Downloads must also remove the file behind the media store row, and
        // after that no downloaded songs remain.
        assertTrue(runBlocking { Downloads.delete(context, "stdSong0001") })
        assertFalse(file.exists())
        assertTrue(runBlocking { Downloads.getDownloadedSongs(context) }.isEmpty())
    }

    @Test
    fun failedDownloadCanBeRetried() {
        AppSettings.setDownloadQuality(DownloadQuality.HIGH)
        // Only YouTube is enabled, so the download cannot be routed through another source.
        AppSettings.setSources(listOf(SourceConfig("youtube", SourceKind.YOUTUBE)))
        val drift = song("stdSong0008")
        val media = mediaStore()
        // With the server out of reach (a closed loopback port) the first attempt fails.
        AppSettings.setEndpointOverride("http://127.0.0.1:1")
        val failed = downloadAndWait(drift)
        assertTrue(failed is DownloadState.Failed)
        // The failed state is also kept in Downloads.active under the song id.
        assertEquals(failed, Downloads.active.value["stdSong0008"])

        // The retry runs after attaching the test server again.
        TestServer.attach()
        assertEquals(DownloadState.Done, downloadAndWait(drift))
        // The session shows Done just before the active entry is cleared.
        runBlocking { withTimeout(10_000) { Downloads.active.first { "stdSong0008" !in it } } }
        val saved = runBlocking { Downloads.getDownloadedSongs(context) }.single()
        // The retried download left a non-empty file in the media store.
        assertTrue(media.fileOf(Uri.parse(saved.localUri!!)).length() > 0)
    }

    @Test
    fun routeFollowsTheSourceStream() {
        // A lossless FLAC stream keeps its own container, MIME type and "FLAC" label, can be
        // tagged, and needs no offline packaging.
        val flac = Downloads.sourceRoute(SourceStream("https://cdn.example/a/flac", StreamFormat("flac", isLossless = true)))
        assertEquals(listOf("flac", "audio/flac", "FLAC"), listOf(flac.extension, flac.mimeType, flac.downloadFormat))
        assertTrue(flac.taggable)
        assertNull(flac.offline)

        // An AAC stream at an ".mp4" URL is saved as "m4a" with no format label, and the query
        // string does not get in the way.
        val aac = Downloads.sourceRoute(SourceStream("https://cdn.example/song.mp4?token=1", StreamFormat("aac", 320)))
        assertEquals("m4a", aac.extension)
        assertNull(aac.downloadFormat)

        // A Dolby Atmos stream at an ".m3u8" URL gets the "DOLBY" label and an offline HLS package
        // (dash false), which keeps the request headers.
        val atmos = Downloads.sourceRoute(SourceStream("https://cdn.example/master.m3u8", StreamFormat("ec-3", isDolbyAtmos = true), mapOf("Cookie" to "c")))
        assertEquals("DOLBY", atmos.downloadFormat)
        assertFalse(atmos.offline!!.dash)
        assertEquals(mapOf("Cookie" to "c"), atmos.offline!!.headers)
        // An ".mpd" manifest is packaged as DASH.
        assertTrue(Downloads.sourceRoute(SourceStream("https://cdn.example/manifest.mpd")).offline!!.dash)

        // The extension here is "opus", taken from the URL, although the codec is vorbis.
        assertEquals("opus", Downloads.sourceRoute(SourceStream("https://cdn.example/track.opus", StreamFormat("vorbis"))).extension)
    }

    @Test
    fun hlsPackageJoinsTheSegmentsAndKeepsTheLyrics() {
        val url = "${standIn.baseUrl}/media/hls/stdSong0002"
        val progress = mutableListOf<Long>()
        // The progress callback collects the first value reported on each call. The lyrics are
        // passed in as embeddable LRC text.
        val uri = runBlocking { OfflineHls.save(context, "stdSong0002", url, emptyMap(), { done, _ -> progress += done }, LyricsTag.Embeddable("[00:01.00]la"), null) }
        val whole = java.net.URL("${standIn.baseUrl}/media/audio/stdSong0002/wav").readBytes()
        // The joined segments must match the whole WAV byte for byte.
        assertTrue(whole.contentEquals(java.io.File(uri.path!!).readBytes()))
        // Progress is reported once for each segment, as counts 1 and 2, so this package has two
        // segments.
        assertEquals(listOf(1L, 2L), progress)
        // The lyrics are written as lyrics.lrc in the same folder as the audio.
        assertEquals("[00:01.00]la", java.io.File(java.io.File(uri.path!!).parentFile, "lyrics.lrc").readText())
    }
}
