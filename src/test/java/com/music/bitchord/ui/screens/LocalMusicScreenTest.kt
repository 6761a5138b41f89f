/*
 * Runs LocalMusicScreen and DetailScreen under Robolectric. Local tracks come from a content
 * provider registered for MediaStore and seeded in setUp, and other songs are downloaded through
 * Downloads from the catalogue of `standIn`. The tests cover the tabs, the album drill-down and
 * the list handed to the play callback. They check that an album downloaded from its page is
 * stored and deleted as one collection, and that the downloads sheet shows a download and cancels
 * it. That download is held open by a socket that never replies. Waits are bounded, because
 * downloads and loads finish off the test thread.
 */
package com.music.bitchord.ui.screens

import android.Manifest
import android.provider.MediaStore
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.core.content.contentValuesOf
import com.music.bitchord.TestServer
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.download.DownloadSession
import com.music.bitchord.download.Downloads
import com.music.bitchord.download.TestMediaStore
import com.music.bitchord.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The local music screen over MediaStore rows and real downloads from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LocalMusicScreenTest {
    @get:Rule val rule = createComposeRule()
    private val standIn = TestServer.attach()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the last list and index the screen's play callback received; it stays null until a
     * song is tapped.
     */
    private var played: Pair<List<Song>, Int>? = null

    @Before
    fun setUp() {
        // The inserts below and the screen's audio queries go to TestMediaStore, which is
        // registered under MediaStore.AUTHORITY.
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // Two rows, Side A and Side B, by Local Band on the album Home Tapes, each 120_000 ms
        // long; the first test finds them under every tab.
        listOf("Side A", "Side B").forEach {
            app.contentResolver.insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                contentValuesOf(MediaStore.Audio.Media.TITLE to it, MediaStore.Audio.Media.ARTIST to "Local Band", MediaStore.Audio.Media.ALBUM to "Home Tapes", MediaStore.Audio.Media.DURATION to 120_000L),
            )
        }
    }

    /**
     * Builds a Song from the catalogue entry, looking up the artist name and album title by id.
     * The duration is formatted as m:ss, so 184 seconds gives 3:04. An id missing from the
     * catalogue throws at !!.
     */
    private fun song(id: String) = standIn.catalogue.song(id)!!.let { s ->
        Song(id, s.title, standIn.catalogue.artist(s.artistId)!!.name, null, "%d:%02d".format(s.seconds / 60, s.seconds % 60), standIn.catalogue.album(s.albumId)!!.title)
    }

    /**
     * Enqueues each id, then blocks until every id appears in Downloads.saved; the test fails if
     * that takes more than 60 s.
     */
    private fun download(vararg ids: String) = runBlocking {
        ids.forEach { Downloads.enqueue(app, song(it)) }
        // The saved records start empty in each test; the session's items may be older.
        withTimeout(60_000) { Downloads.saved.first { saved -> ids.all { it in saved } } }
    }

    private fun show() {
        val vm = MainViewModel(app)
        // The play callback records the list and index, the other callbacks do nothing, and
        // PaddingValues() adds no insets.
        rule.setContent { LocalMusicScreen(vm, null, false, { songs, i -> played = songs to i }, {}, {}, PaddingValues()) }
    }

    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsEveryTabAndDrillsIntoAnAlbum() {
        download("stdSong0001")
        show()
        waitFor("Neon Harbor")
        rule.onNodeWithText("Side A").assertExists()
        rule.onNodeWithText("Artists").performClick()
        waitFor("Nova Lights")
        rule.onNodeWithText("Local Band").assertExists()
        rule.onNodeWithText("Albums").performClick()
        waitFor("Midnight Signals")
        rule.onNodeWithText("Home Tapes").performClick()
        rule.onNodeWithText("Side B").performClick()
        // Tapping Side B inside Home Tapes must pass both of the album's tracks, with index 1,
        // Side B's position.
        assertEquals(listOf("Side A", "Side B") to 1, played!!.let { (songs, i) -> songs.map { it.title } to i })
    }

    @Test
    fun albumDownloadedFromItsPageIsDeletedAsOneCollection() {
        val vm = MainViewModel(app)
        // Pushes the album page onto detailStack. The content below shows DetailScreen while the
        // stack has a top page, and LocalMusicScreen once it is empty.
        vm.openPage("MPREb_standinAlbum02", "Paper Satellites", "", null)
        rule.setContent {
            val page = vm.detailStack.collectAsState().value.lastOrNull()
            if (page != null) DetailScreen(vm, page, null, false, {}, { _, _ -> }, {}, {})
            else LocalMusicScreen(vm, null, false, { _, _ -> }, {}, {}, PaddingValues())
        }
        waitFor("Download all")
        rule.onNodeWithText("Download all").performClick()
        waitFor("All 3 songs downloaded")
        // Exactly one collection must exist, holding the album's three songs in page order.
        assertEquals(listOf("stdSong0005", "stdSong0006", "stdSong0007"), Downloads.collections.value.single().videoIds)
        // Popping runs on the idle UI thread and brings back LocalMusicScreen through the branch
        // above.
        rule.runOnIdle { vm.popDetail() }
        rule.onNodeWithText("Albums").performClick()
        waitFor("Paper Satellites")
        // The collection comes first, before the album its songs name.
        rule.onAllNodesWithText("Paper Satellites").onFirst().performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        // Deleting the collection must also leave no downloaded song behind.
        rule.waitUntil(15_000) { Downloads.collections.value.isEmpty() }
        assertTrue(runBlocking { Downloads.getDownloadedSongs(app) }.isEmpty())
    }

    @Test
    fun downloadSheetShowsARunningDownloadAndCancelsIt() {
        // A server that takes connections and never answers keeps the download running.
        val stalled = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        // accept is looped on a daemon thread, so connections are taken but never answered.
        // Closing the socket ends the loop with an exception that runCatching swallows.
        thread(isDaemon = true) { runCatching { while (true) stalled.accept() } }
        // Requests go to the silent socket, which keeps the download of stdSong0008 at 0%.
        AppSettings.setEndpointOverride("http://${stalled.inetAddress.hostAddress}:${stalled.localPort}")
        Downloads.enqueue(app, song("stdSong0008"))
        show()
        rule.onNodeWithContentDescription("Downloads").performClick()
        waitFor("Downloading 0%")
        rule.onNodeWithText("Drift Wood").assertExists()
        // The last node described as Cancel is clicked, because more than one may be present.
        rule.onAllNodesWithContentDescription("Cancel").onLast().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Drift Wood").fetchSemanticsNodes().isEmpty() }
        assertTrue(DownloadSession.items.value.none { it.videoId == "stdSong0008" })
        stalled.close()
    }
}
