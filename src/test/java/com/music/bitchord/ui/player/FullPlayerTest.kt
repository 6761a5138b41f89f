/*
 * Renders FullPlayer in a bare compose rule at 400 by 900 dp, over a MediaController connected to
 * the service that PlaybackServiceRule runs. The tests check lyric highlighting, seeking by tap,
 * and removing and reordering queue items. setUp connects the controller, plays four catalogue
 * songs, waits until ready, pauses at 2 s and only then sets the content, so each test starts on
 * the first song at a known position. until both advances the main looper by 10 ms per poll and
 * waits through the compose rule, for at most 30 s.
 */
package com.music.bitchord.ui.player

import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.music.bitchord.PlaybackServiceRule
import com.music.bitchord.TestServer
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.playback.playSongs
import com.music.bitchord.ui.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The full player over a controller of the real PlaybackService playing catalogue songs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class FullPlayerTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val serviceRule = PlaybackServiceRule()
    /**
     * Attached while the test object is being built, so songs below can read its catalogue.
     */
    private val standIn = TestServer.attach()
    private val app get() = RuntimeEnvironment.getApplication()
    private val service get() = serviceRule.service
    private lateinit var controller: MediaController
    /**
     * Lazy, so the view model is first created when setContent composes FullPlayer.
     */
    private val vm by lazy { MainViewModel(app) }
    private val player get() = service.get().player!!
    /**
     * Same conversion as elsewhere: artist name by artistId and a m:ss duration, so 185 seconds
     * gives "3:05".
     */
    private val songs = (0..3).map { i ->
        standIn.catalogue.songs[i].let { Song(it.videoId, it.title, standIn.catalogue.artist(it.artistId)!!.name, null, "%d:%02d".format(it.seconds / 60, it.seconds % 60)) }
    }

    private fun until(done: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        done()
    }

    private fun queueIds() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }

    @Before
    fun setUp() {
        AppSettings.setAutoplay(false)
        val future = MediaController.Builder(app, service.get().mediaSession!!.token).buildAsync()
        until { future.isDone }
        controller = future.get()
        controller.playSongs(songs, 0)
        // Ready before pausing and seeking, so the seek applies to a loaded first song.
        until { player.playbackState == Player.STATE_READY }
        controller.pause()
        // The lyrics test relies on this 2,000 ms position.
        controller.seekTo(2_000)
        rule.setContent { FullPlayer(controller, vm, {}) }
    }

    @After
    fun tearDown() {
        controller.release()
    }

    @Test
    fun showsTitleAndLyricsWithTheSungLineLitAndSeeksOnTap() {
        rule.onAllNodesWithText(songs[0].title).onFirst().assertExists()
        rule.onNodeWithContentDescription("Synced lyrics").performClick()
        // The first line is sung from 5 s, so at 2 s the instrumental note before it is lit.
        val note = rule.onAllNodesWithContentDescription("Instrumental").onFirst()
        until { vm.lyrics.value != null && rule.onAllNodesWithContentDescription("Instrumental").fetchSemanticsNodes().isNotEmpty() }
        note.assertIsSelected()
        // The stand-in's lines repeat, so the first line's text is found twice.
        rule.onAllNodes(hasText(vm.lyrics.value!!.first().text)).onFirst().assertIsNotSelected()
        // The position must reach 2 s before the tap, so a later drop below 1 s can only come from
        // the seek.
        until { player.currentPosition >= 2_000 }
        note.performClick()
        until { player.currentPosition < 1_000 }
    }

    @Test
    fun queueRemovesAndReordersSongs() {
        rule.onNodeWithContentDescription("Queue").performClick()
        // Index 2 is the third row, songs[2], which the next wait expects to be gone.
        rule.onAllNodesWithContentDescription("Remove from queue")[2].performClick()
        until { queueIds() == listOf(songs[0], songs[1], songs[3]).map { it.videoId } }
        val handles = rule.onAllNodesWithContentDescription("Drag to reorder")
        // Three songs remain but two handles are expected; the drag below moves songs[1] behind
        // songs[3], so handles[0] belongs to songs[1]'s row.
        until { handles.fetchSemanticsNodes().size == 2 }
        // The gap between the two handles' tops is taken as one row's height.
        val rowHeight = handles[1].fetchSemanticsNode().boundsInRoot.top - handles[0].fetchSemanticsNode().boundsInRoot.top
        // Drags the first handle 0.8 of a row downward over 400 ms, which the next wait expects to
        // swap it with the row below.
        handles[0].performTouchInput { swipe(center, center.copy(y = center.y + rowHeight * 0.8f), 400) }
        until { queueIds() == listOf(songs[0], songs[3], songs[1]).map { it.videoId } }
        // The controller sees the same three items as the service's player.
        assertEquals(3, controller.mediaItemCount)
    }
}
