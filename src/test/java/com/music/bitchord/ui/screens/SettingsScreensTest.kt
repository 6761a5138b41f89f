/*
 * Exercises the settings sheet, the Discord screen and the sources screen on a 1000 by 1400 dp
 * screen. Results are read straight from AppSettings and from the state `standIn` keeps. The tests
 * flip rows and check each stored value, and drag the lyrics order, then check that lyrics come
 * from the new first source. They log in to Last.fm and Discord through their dialogs, first with
 * a bad credential and then a good one. Finally they test a source endpoint, first reachable and
 * then on a closed port.
 */
package com.music.bitchord.ui.screens

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.music.bitchord.TestServer
import com.music.bitchord.data.lyrics.LyricsSource
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.DownloadQuality
import com.music.bitchord.data.settings.ThemeMode
import com.music.bitchord.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1400dp")
class SettingsScreensTest {
    @get:Rule val rule = createComposeRule()
    private val standIn = TestServer.attach()

    private fun sheet() = rule.setContent { SettingsSheet(null, {}, {}, {}, {}) }
    /**
     * Scrolls the index-th node with this text into view and clicks it; the index picks among
     * equal labels, as with the third Lossless.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** A dialog's button (dialogs do not scroll). */
    private fun press(text: String) = rule.onAllNodesWithText(text)[0].performClick()
    /**
     * Text fields in tree order; 0 and 1 are a dialog's first and second fields.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]
    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun rowsChangeTheirSettings() {
        sheet()
        // Row clicks store their value at once, so each value is read right after the click with
        // no wait.
        click("Autoplay")
        assertFalse(AppSettings.autoplay.value)
        click("Dark")
        assertEquals(ThemeMode.DARK, AppSettings.themeMode.value)
        // "Low" is offered on Wi-Fi, on mobile data and for downloads; off mobile data playback follows Wi-Fi.
        click("Low")
        assertEquals(DownloadQuality.LOW, AppSettings.wifiQuality.value)
        assertEquals(DownloadQuality.LOW, AppSettings.playbackQuality.value)
        click("Lossless", 2)
        assertEquals(DownloadQuality.LOSSLESS, AppSettings.downloadQuality.value)
        // High-performance mode asks before it turns on.
        click("High-performance mode")
        assertFalse(AppSettings.highPerformanceMode.value)
        press("Turn on")
        assertTrue(AppSettings.highPerformanceMode.value)
        click("90 Hz")
        assertEquals(90, AppSettings.performanceRefreshRate.value)
        // The first node with a SetProgress action is the speed control; setting it to 1.5 must
        // store 1.5 within 0.01.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        assertEquals(1.5f, AppSettings.playbackSpeed.value, 0.01f)
    }

    @Test
    fun lyricsOrderSetByDragIsTheOrderLyricsAreAskedIn() {
        sheet()
        // The row merges its children's semantics; the handle itself is dragged.
        rule.onAllNodesWithContentDescription("Drag to reorder", useUnmergedTree = true)[0].performScrollTo()
            .performTouchInput { swipeDown(centerY, centerY + 2_000f, 600) }
        rule.waitForIdle()
        // Dragging the first handle 2000 px down moves that source to the end, leaving NETEASE,
        // GENIUS, LRCLIB.
        assertEquals(listOf(LyricsSource.NETEASE, LyricsSource.GENIUS, LyricsSource.LRCLIB), AppSettings.lyricsSourceOrder.value)
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        // With the new order, lyrics for this song must come from NETEASE, the first source tried.
        vm.loadLyricsFor(Song("stdSong0001", "Neon Harbor", "Nova Lights", null, albumName = "Midnight Signals"), 184_000)
        // The view model resumes on the main looper, which waitUntil does not run.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); vm.lyricsChecked.value }
        assertEquals(LyricsSource.NETEASE, vm.lyricsSource.value)
    }

    @Test
    fun lastfmLoginGoesThroughTheDialog() {
        val lastfm = standIn.catalogue.lastfm
        sheet()
        click("Last.fm login")
        // The user name is typed with surrounding spaces, yet the session found below maps to the
        // bare name.
        field(0).performTextInput(" ${lastfm.user} ")
        field(1).performTextInput("wrong")
        press("Save")
        waitFor(hasText("Login failed"))
        // A failed login must leave the session key empty.
        assertEquals("", AppSettings.lastfmSessionKey.value)
        field(1).performTextReplacement(lastfm.password)
        press("Save")
        // The login resumes off the test thread, storing the key, the name and then the enabled flag.
        rule.waitUntil(15_000) { AppSettings.lastfmEnabled.value }
        // The stored key must be a session that standIn issued for this user.
        assertEquals(lastfm.user, standIn.lastfmState.sessions[AppSettings.lastfmSessionKey.value])
        waitFor(hasText("Signed in as ${lastfm.user}"))
    }

    @Test
    fun discordTokenGoesThroughTheDialogAndTheSwitchesStore() {
        val discord = standIn.catalogue.discord
        rule.setContent { DiscordScreen {} }
        click("Sign in to Discord")
        // A malformed token must store nothing, and the real token typed with spaces below must be
        // stored without them.
        field(0).performTextInput("not.a.token")
        press("Save")
        waitFor(hasText("Discord rejected this token."))
        assertEquals("", AppSettings.discordToken.value)
        field(0).performTextReplacement(" ${discord.token} ")
        press("Save")
        rule.waitUntil(15_000) { AppSettings.discordToken.value == discord.token }
        assertEquals(discord.username, AppSettings.discordUsername.value)
        waitFor(hasText(discord.globalName))
        // Index 1 clicks the second node reading Rich presence, which must turn the setting on.
        click("Rich presence", 1)
        assertTrue(AppSettings.discordRpcEnabled.value)
        click("More")
        click("Status")
        // The status option whose text contains "as if away" must store idle.
        rule.onNode(hasText("as if away", substring = true)).performClick()
        assertEquals("idle", AppSettings.discordStatus.value)
    }

    @Test
    fun serverEditorTellsReachableFromAClosedPort() {
        rule.setContent { SourcesScreen {} }
        click("JioSaavn")
        press("Test")
        // Only a match inside a dialog counts, so the same text elsewhere on the screen does not
        // end the wait.
        waitFor(hasText("Connected", substring = true) and hasAnyAncestor(isDialog()))
        // Binds a free port and closes it at once, leaving a port with nothing listening on it.
        val closed = ServerSocket(0).use { it.localPort }
        AppSettings.setEndpointOverride("")
        field(1).performTextReplacement("http://127.0.0.1:$closed")
        press("Test")
        waitFor(hasText("Source unreachable", substring = true) and hasAnyAncestor(isDialog()))
    }
}
