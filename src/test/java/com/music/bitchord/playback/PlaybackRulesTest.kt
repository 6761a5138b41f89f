/*
 * Tests playback rules under Robolectric. These cover how a Song travels in a media item and
 * finding where the autoplay part of a queue starts. They also cover fetching autoplay tracks from
 * the test server, turning music links into play or open targets, and the SmartMix steps for
 * choosing a blend-out point and an overlap. Two cache tests follow: the LRU evictor trimming as
 * soon as its limit is lowered, and cancelling the coroutine that drives a CacheWriter.
 */
package com.music.bitchord.playback

import android.app.Application
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.TestServer
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.TrackMatcher
import com.music.bitchord.playback.smart.EnergySample
import com.music.bitchord.playback.smart.MixOutAnchor
import com.music.bitchord.playback.smart.SmartMix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun queueItemsCarryTheWholeSongAndItsMatchTarget() {
        val song = Song(
            "v1", "Title", "Artist", "https://yt3.ggpht.com/x=s88", durationText = "3:04", albumName = "Album",
            isExplicit = true, setVideoId = "set1", downloadFormat = "opus", radioName = "Radio",
            convertedFromVideo = true, sourceQuality = "FLAC",
        )
        // Every field of the song, including autoplay and source details, must survive the trip
        // through the media item.
        val item = song.toMediaItem()
        assertEquals(song, item.toSong())
        assertFalse(item.getFromAutoplay())
        assertTrue(song.toMediaItem(fromAutoplay = true).getFromAutoplay())
        // The custom cache key is the video id.
        assertEquals("v1", item.localConfiguration!!.customCacheKey)
        // The stream resolver matches another source's copy against what the URI names.
        assertEquals(
            TrackMatcher.Target("Title", "Artist", 184, "Album", isExplicit = true),
            SourceResolver.targetIn(item.localConfiguration!!.uri),
        )
        val local = song.copy(localUri = "content://media/external/audio/media/7")
        // A song with a local URI plays that URI directly.
        assertEquals(Uri.parse(local.localUri), local.toMediaItem().localConfiguration!!.uri)
    }

    @Test
    fun autoplaySectionStartsAtTheFirstAutoplayItemAfterTheCurrentOne() {
        val player = ExoPlayer.Builder(app).build()
        fun song(id: String) = Song(id, id, "A", null)
        // The queue is autoplay a, queued b, then autoplay c and d, with b (index 1) current.
        player.setMediaItems(
            listOf(
                song("a").toMediaItem(fromAutoplay = true), song("b").toMediaItem(),
                song("c").toMediaItem(fromAutoplay = true), song("d").toMediaItem(fromAutoplay = true),
            ),
            1, 0L,
        )
        // The first autoplay item after index 1 is c, at index 2.
        assertEquals(2, player.autoplaySectionStart())
        player.seekTo(3, 0L)
        // With d current, no autoplay item follows, so the answer is the queue size, 4.
        assertEquals(4, player.autoplaySectionStart())
        player.release()
    }

    @Test
    fun autoplayTracksLeaveOutTheQueueAndCarryTheRadioName() {
        val standIn = TestServer.attach()
        val seedId = standIn.catalogue.songs[0].videoId
        val seed = Song(seedId, standIn.catalogue.songs[0].title, "A", null, radioName = "Seed radio")
        val queued = Song(standIn.catalogue.songs[1].videoId, "Q", "A", null)
        // The queued song and the seed are passed in, and at most 3 tracks are asked for.
        val tracks = runBlocking { loadAutoplayTracks(listOf(queued), seed, 3) }.getOrThrow()
        assertTrue(tracks.size in 1..3)
        assertTrue(tracks.none { it.videoId == seedId || it.videoId == queued.videoId })
        assertTrue(tracks.all { it.radioName == "Seed radio" })
        // No track may appear twice.
        assertEquals(tracks.size, tracks.distinctBy { it.videoId }.size)
    }

    @Test
    fun musicLinksNameWhatToPlayOrOpen() {
        fun of(link: String) = MusicLink.targetOf(Uri.parse(link))
        // A watch link plays its video and ignores the list parameter.
        assertEquals(MusicLink.Target.Play("abc"), of("https://music.youtube.com/watch?v=abc&list=RD1"))
        assertEquals(MusicLink.Target.Play("abc"), of("https://youtu.be/abc"))
        // A playlist link opens the playlist id with "VL" prepended.
        assertEquals(MusicLink.Target.Open("VLPL1"), of("https://www.youtube.com/playlist?list=PL1"))
        assertEquals(MusicLink.Target.Open("MPREb_1"), of("https://music.youtube.com/browse/MPREb_1"))
        assertEquals(MusicLink.Target.Open("UC1"), of("https://m.youtube.com/channel/UC1"))
        assertTrue(of("https://music.youtube.com/library") is MusicLink.Target.Unsupported)
    }

    @Test
    fun automixBlendsOutWhereTheMusicFallsQuietAtTheOutgoingTempo() {
        // A 40-second tail of a 200-second track: loud until 190 s, then quiet.
        val tail = (0 until 2000).map { i ->
            val t = 160 + i * SmartMix.WINDOW_SEC
            EnergySample(t, if (t < 190) 0.5 else 0.05)
        }
        // The steps run in this order: candidates from the tail and the 200-second duration, then
        // ranking with a weight of 0.5, then anchorOf to pick the result.
        val anchor = SmartMix.anchorOf(SmartMix.rank(SmartMix.candidates(tail, 200.0), tail, 200.0, 0.5))!!
        assertEquals("outro", anchor.type)
        // The outro anchor is found within 0.6 s of the 190 s drop.
        assertEquals(190.0, anchor.time, 0.6)

        val close = SmartMix.overlapOf(MixOutAnchor(180.0, "dip", 0.0), 200.0, 120.0, 123.0)
        // The incoming track plays at 120/123 ≈ 0.976 of its speed to meet the outgoing tempo.
        assertEquals(120.0 / 123.0, close.incomingPlaybackRate, 1e-9)
        assertEquals(0, close.transitionBeats % 4)
        assertTrue(close.transitionBeats in 8..32)
        // At 120 bpm one beat is 0.5 s, so the overlap is the beat count times 0.5 s: for example,
        // 16 beats give 8 s.
        assertEquals(close.transitionBeats * 0.5, close.overlap, 1e-9)
        // Tempos far apart are not stretched.
        assertEquals(1.0, SmartMix.overlapOf(MixOutAnchor(180.0, "dip", 0.0), 200.0, 100.0, 130.0).incomingPlaybackRate, 0.0)

        // The head is silent for its first 25 windows and at 0.4 energy after that.
        val head = List(100) { EnergySample(it * SmartMix.WINDOW_SEC, if (it < 25) 0.0 else 0.4) }
        // firstSound must place the first sound 0.5 s in.
        assertEquals(0.5, SmartMix.firstSound(head), 1e-9)
    }

    @Test
    fun lruEvictorTrimsAtOnceWhenTheLimitIsLowered() {
        // The starting limit of 1,000,000 bytes is far above what the test writes, so nothing is
        // evicted while writing.
        val evictor = DynamicLruCacheEvictor(1_000_000)
        val cache = SimpleCache(File(app.cacheDir, "lru-test"), evictor, StandaloneDatabaseProvider(app))
        for (key in listOf("old", "new")) {
            val source = CacheDataSource(cache, ByteArrayDataSource(ByteArray(10_000)))
            // Each key gets 10,000 bytes written through the cache.
            CacheWriter(source, DataSpec.Builder().setUri(Uri.parse("test://$key")).setKey(key).build(), null, null).cache()
            // Spans are ordered by when they were last used.
            Thread.sleep(5)
        }
        // Both spans are still cached: 2 × 10,000 bytes.
        assertEquals(20_000, cache.cacheSpace)
        evictor.maxBytes = 15_000
        // Lowering the limit does not evict anything by itself. After applyNow, dropping the older
        // "old" span brings 20,000 bytes down to 10,000, under 15,000.
        evictor.applyNow(cache)
        assertEquals(setOf("new"), cache.keys)
        cache.release()
    }

    @Test
    fun cancellingTheCallerStopsAWriterStillDownloading() = runBlocking {
        val cache = SimpleCache(File(app.cacheDir, "pull-test"), DynamicLruCacheEvictor(1_000_000), StandaloneDatabaseProvider(app))
        // An endless stream giving a byte every 10 ms.
        val endless = object : BaseDataSource(true) {
            // An unknown length means the writer keeps reading until the source ends, which this
            // source never does.
            override fun open(dataSpec: DataSpec) = C.LENGTH_UNSET.toLong()
            // Each read returns one byte after 10 ms, so the download never finishes.
            override fun read(buffer: ByteArray, offset: Int, length: Int) = 1.also { Thread.sleep(10) }
            override fun getUri() = Uri.EMPTY
            override fun close() {}
        }
        val writer = CacheWriter(CacheDataSource(cache, endless), DataSpec(Uri.parse("test://endless")), null, null)
        // runCatching keeps the cancellation from escaping the launched coroutine.
        val warming = CoroutineScope(Dispatchers.IO).launch { runCatching { coroutineScope { pullCache(writer) } } }
        delay(200)
        warming.cancel()
        // join returns within 5 s only if pullCache stops the writer on cancellation. If the
        // writer kept reading, the timeout would fail the test.
        withTimeout(5_000) { warming.join() }
        // The cache is released only after the writer has stopped.
        cache.release()
    }
}
