/*
 * Drives the playback service held by PlaybackServiceRule through a MediaController, a
 * MediaBrowser and the service's own player, then checks the queue, the autoplay section, browse
 * and search replies, failure handling and file playback. Under Robolectric the main looper is
 * paused, so every wait goes through until, which advances the looper's clock in 50 ms steps and
 * polls a condition, and await uses it to turn a ListenableFuture into its value. Tests build
 * songs from the catalogue with catalogueSong and read the resulting queue back from the service's
 * player with queueIds.
 */
package com.music.bitchord.playback

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.ListenableFuture
import com.music.bitchord.PlaybackServiceRule
import com.music.bitchord.TestServer
import com.music.bitchord.addToQueue
import com.music.bitchord.data.NerdStats
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.download.Downloads
import com.music.bitchord.playNext
import com.music.bitchord.playSongList
import com.music.bitchord.queueSongsOrPlay
import com.music.bitchord.startRadioPlayback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlinx.coroutines.runBlocking

/** The service as the app and a car see it: a controller playing and editing the queue, a library browser. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    /**
     * Holds the running service; service, token and every player lookup below reach it through
     * rule.service.
     */
    @get:Rule val rule = PlaybackServiceRule()
    /**
     * A getter, so TestServer.standIn is read again on each use rather than captured once.
     */
    private val standIn get() = TestServer.standIn
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val service get() = rule.service

    @Before
    fun setUp() {
        // The autoplay-flagged items in the radio tests come from explicit radio calls, not from
        // this setting.
        AppSettings.setAutoplay(false)
    }

    /** Runs the main looper (and its clock) until [done] holds. */
    private fun until(what: () -> Any?, done: () -> Boolean) {
        // Wall time bounds the wait at 60 s, while the looper clock runs far ahead: each round
        // idles 50 ms of it but sleeps only 5 ms of real time.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            // ExoPlayer retries a failed load after seconds of its clock, so the clock runs ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The condition is checked only after the looper has run, so even a condition that
            // already holds costs one 50 ms step.
            if (done()) return
            // what is evaluated only on timeout, to put the last seen state into the failure
            // message.
            check(System.currentTimeMillis() < deadline) { "gave up waiting; last ${what()}" }
            // The short real sleep gives other threads time to make progress between looper steps.
            Thread.sleep(5)
        }
    }

    private fun <T> ListenableFuture<T>.await(): T {
        // The looper runs until the future reports done, so the get() that follows returns without
        // blocking.
        until({ "future" }) { isDone }
        return get()
    }

    /**
     * Turns catalogue entry i into the app's Song: the artist's name is looked up by artistId (the
     * !! fails the test if it is absent), there is no album, and the seconds become m:ss, so 185
     * seconds gives "3:05".
     */
    private fun catalogueSong(i: Int): Song = standIn.catalogue.songs[i].let {
        Song(it.videoId, it.title, standIn.catalogue.artist(it.artistId)!!.name, null, durationText = "%d:%02d".format(it.seconds / 60, it.seconds % 60))
    }

    /**
     * The !! requires the service to have created its session before a test connects.
     */
    private val token get() = service.get().mediaSession!!.token

    /**
     * Reads the service's player rather than the controller, so the ids show what the service has
     * actually applied.
     */
    private fun queueIds(): List<String> = service.get().player!!.let { p -> (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId } }

    @Test
    fun controllerPlaysCatalogueSongsAndQueueActionsPlaceThem() {
        val controller = MediaController.Builder(app, token).buildAsync().await()
        val songs = (0..7).map(::catalogueSong)
        val nowPlaying = mutableStateOf(false)
        // With playerDocked false the call sets showNowPlaying, which the next line checks.
        playSongList(controller, songs.take(3), 0, playerDocked = false, showNowPlaying = nowPlaying)
        assertTrue(nowPlaying.value)
        val player = service.get().player!!
        // The controller's commands reach the service asynchronously, so the wait covers both the
        // full queue and playWhenReady.
        until({ queueIds() }) { player.mediaItemCount == 3 && player.playWhenReady }
        assertEquals(songs.take(3).map { it.videoId }, queueIds())
        // Paused at once, the three-second tracks stay put while the queue is edited.
        controller.pause()
        until({ player.playbackState }) { !player.playWhenReady && player.playbackState == Player.STATE_READY }
        // Captured after the pause, so every later position check is relative to the item that
        // stays current.
        val at = player.currentMediaItemIndex

        playNext(controller, songs[3])
        until({ queueIds() }) { player.mediaItemCount == 4 }
        // playNext puts the song directly after the current item.
        assertEquals(songs[3].videoId, queueIds()[at + 1])
        addToQueue(controller, songs[4])
        until({ queueIds() }) { player.mediaItemCount == 5 }
        // addToQueue appends the song at the end.
        assertEquals(songs[4].videoId, queueIds().last())

        // A committed radio turns what follows the current item into the autoplay section; manual
        // additions then go before it.
        controller.beginRadioQueue()
        controller.commitRadioQueue()
        // The item after the current one being flagged as autoplay shows that the commit has
        // reached the service.
        until({ queueIds() }) { player.getMediaItemAt(at + 1).getFromAutoplay() }
        // autoplaySectionStart is the index of the first autoplay item, here the one right after
        // the current item.
        assertEquals(at + 1, player.autoplaySectionStart())
        // The lambda is the play-instead path, and it raises an error so the test fails if that
        // path is taken while the queue has items.
        queueSongsOrPlay(controller, { _, _ -> error("the queue is not empty") }, songs.subList(5, 7), false, app)
        until({ queueIds() }) { player.mediaItemCount == 7 }
        assertEquals(listOf(songs[5].videoId, songs[6].videoId), queueIds().subList(at + 1, at + 3))
        // Two manual songs went in ahead of the section, so its start moves from at + 1 to at + 3.
        assertEquals(at + 3, player.autoplaySectionStart())
        assertEquals("2 songs added to the queue", ShadowToast.getTextOfLatestToast())
        // The queued item carries the song whole, with the radio name of the item playing.
        assertEquals(songs[5], player.getMediaItemAt(at + 1).toSong())
        // Releasing ends the controller's connection to the session.
        controller.release()
    }

    @Test
    fun radioReplacesWhatFollowsThePlayingSeed() {
        val controller = MediaController.Builder(app, token).buildAsync().await()
        val songs = (0..2).map(::catalogueSong)
        // playSongs replaces the queue with the three songs and starts at index 0.
        controller.playSongs(songs, 0)
        // Paused at once, so the seed is still the current song when its radio arrives.
        controller.pause()
        val player = service.get().player!!
        // Only once it is ready does the paused seed count as the current item for the radio call.
        until({ player.playbackState }) { player.playbackState == Player.STATE_READY }
        // Receives the seed's id and title once startRadioPlayback has picked its seed.
        val seed = mutableStateOf<Pair<String, String>?>(null)
        // runBlocking holds the test until startRadioPlayback returns; its items show on the
        // player only after the looper runs in the wait below.
        runBlocking {
            startRadioPlayback(
                songs[0], 1, app, controller, songs.map { it.videoId }, true,
                mutableIntStateOf(1), seed, mutableStateOf(false),
            )
        }
        until({ queueIds() }) { player.mediaItemCount > 1 && player.getMediaItemAt(1).getFromAutoplay() }
        assertEquals(songs[0].videoId to songs[0].title, seed.value)
        assertEquals(songs[0].videoId, queueIds().first())
        // Every item after the seed must be autoplay, carry the seed's title as radioName, and
        // differ from the seed.
        val radio = (1 until player.mediaItemCount).map { player.getMediaItemAt(it) }
        assertTrue(radio.all { it.getFromAutoplay() && it.toSong().radioName == songs[0].title })
        assertTrue(radio.none { it.mediaId == songs[0].videoId })
        controller.release()
    }

    @Test
    fun browserGetsRootChildrenAndSearchResults() {
        val browser = MediaBrowser.Builder(app, token).buildAsync().await()
        // The library root is the "root" item.
        assertEquals("root", browser.getLibraryRoot(null).await().value!!.mediaId)
        val root = browser.getChildren("root", 0, 100, null).await().value!!.map { it.mediaId }
        // The root's children arrive in this fixed order; a page of 100 holds all of them.
        assertEquals(listOf("recents", "quick_picks", "playlists", "more"), root)
        // A folder comes in pages of the asked size.
        assertEquals(listOf("local_music"), browser.getChildren("more", 1, 2, null).await().value!!.map { it.mediaId })

        val wanted = catalogueSong(2)
        // search must finish before getSearchResult, which pages over the results of that same
        // query.
        browser.search(wanted.title, null).await()
        val found = browser.getSearchResult(wanted.title, 0, 20, null).await().value!!
        assertTrue(found.any { it.mediaId == wanted.videoId })
        // Page 1 with a page size equal to page 0's count is empty, so every match already fit on
        // page 0, which allowed at most 20.
        assertTrue(browser.getSearchResult(wanted.title, 1, found.size, null).await().value!!.isEmpty())
        // A searched song can then be fetched by id.
        assertEquals(wanted.title, browser.getItem(wanted.videoId).await().value!!.mediaMetadata.title)
        browser.release()
    }

    @Test
    fun failingStreamIsRetriedThenSkipped() {
        // Its id is not in the catalogue, so no stream can load for it.
        val missing = Song("noSuchSong1", "Gone", "Nobody", null)
        val next = catalogueSong(1)
        val player = service.get().player!!
        player.playSongs(listOf(missing, next), 0)
        // The wait ends only when the player has moved on to the next song.
        until({ player.currentMediaItem?.mediaId }) { player.currentMediaItem?.mediaId == next.videoId }
        val log = TrackLog.forTrack(missing, NerdStats.current.value)
        // The log for the missing song must hold exactly three failed attempts before the skip
        // message.
        assertEquals(3, Regex("playback failed").findAll(log).count())
        assertTrue(log.contains("skipping unplayable track"))
    }

    @Test
    fun downloadedAndDeviceSongsPlayFromTheirFiles() {
        // The WAV bytes are read straight from the server's base URL, before the endpoint override
        // below points the app elsewhere.
        val wav = java.net.URL("${standIn.baseUrl}/media/audio/stdSong0001/wav").readBytes()
        // Two copies of one clip, song1.wav and song2.wav, in the app's files directory.
        val files = (1..2).map { java.io.File(app.filesDir, "song$it.wav").apply { writeBytes(wav) } }
        val downloaded = catalogueSong(0)
        // Records the catalogue song as downloaded, with the first file as its content.
        Downloads.remember(downloaded, downloaded, Uri.fromFile(files[0]))
        // A song that exists only on the device, with the second file's URI as localUri.
        val onDevice = Song("local1", "On device", "Me", null, localUri = Uri.fromFile(files[1]).toString())
        // With the servers out of reach only the files can play.
        AppSettings.setEndpointOverride("http://127.0.0.1:1")
        val player = service.get().player!!
        player.playSongs(listOf(downloaded, onDevice), 0)
        // Paused, so the three-second file cannot end before it is seen ready.
        player.pause()
        // On timeout the message shows playerError, which names what kept the file from loading.
        until({ player.playerError }) { player.playbackState == Player.STATE_READY }
        assertEquals(0, player.currentMediaItemIndex)
        player.seekToNextMediaItem()
        // The second item must become ready as well, and it is played from its file.
        until({ player.playerError }) { player.currentMediaItemIndex == 1 && player.playbackState == Player.STATE_READY }
    }
}
