/*
 * Launches MainActivity under Robolectric with native graphics and drives its Compose UI: tab
 * switching, the home feed's shelves and paging, tapping a song into the player, the theme setting
 * and incoming links. The playback rule is chained outside the compose rule, so the service exists
 * before the activity starts. Tests read the activity's MainViewModel back from its ViewModelStore
 * to wait on its flows as well as on the screen. feed selects the outermost scrollable, so
 * performScrollToNode moves the home list rather than a shelf inside it.
 */
package com.music.bitchord.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.music.bitchord.MainActivity
import com.music.bitchord.PlaybackServiceRule
import com.music.bitchord.saveScreenshot
import com.music.bitchord.data.model.UiState
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.settings.ThemeMode
import com.music.bitchord.playback.MusicLink
import com.music.bitchord.playback.PlayerDeepLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The shell, Home and Explore, through MainActivity against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Not a rule on its own; it runs only through the chain below.
     */
    private val playback = PlaybackServiceRule()

    /** The stand-in and the playback service are in place before the activity starts. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(playback).around(compose)

    /** The shell's view model, read back from the activity's store as is (no factory re-query). */
    private val viewModel get() =
        ViewModelProvider(compose.activity.viewModelStore, ViewModelProvider.NewInstanceFactory())[MainViewModel::class.java]

    /** The home feed's list: the outermost scrollable. */
    private val feed get() = compose.onNode(hasScrollToIndexAction() and !hasAnyAncestor(hasScrollToIndexAction()))

    /**
     * hasText matches whole texts here, with at least one such node required within 10 s.
     */
    private fun waitForText(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /** Waits until the home feed holds its Quick picks (a supplement shelf may arrive first, above them). */
    private fun waitForHome() = compose.waitUntil(10_000) {
        (viewModel.home.value as? UiState.Success)?.data.orEmpty().any { it.title == "Quick picks" }
    }

    @Test
    fun tabsSwitchScreens() {
        // onFirst, since a tab label may also appear elsewhere on the screen.
        listOf("Listen now", "Explore", "Library", "Local music").forEach { compose.onAllNodes(hasText(it)).onFirst().assertExists() }
        compose.onNodeWithContentDescription("Search").assertExists()
        compose.onNodeWithText("Explore").performClick()
        waitForText("Chill")
        compose.onNodeWithText("Chill").performClick()
        // The text just tapped also satisfies this wait; the flow wait below is the real check
        // that the mood screen loaded.
        waitForText("Chill")
        compose.waitUntil(10_000) { viewModel.moodGenreShelves.value is UiState.Success }
        assertEquals("Chill", viewModel.moodGenre.value?.title)
    }

    @Test
    fun homeShowsShelvesLoadsMoreAndOpensAlbums() {
        waitForHome()
        // At least two shelves must be present before the feed is scrolled.
        compose.waitUntil(10_000) { (viewModel.home.value as? UiState.Success)?.data.orEmpty().size >= 2 }
        // The next wait expects the Artists you might like shelf to be added after this scroll.
        feed.performScrollToNode(hasText("Albums for you"))
        compose.waitUntil(10_000) {
            (viewModel.home.value as? UiState.Success)?.data.orEmpty().any { it.title == "Artists you might like" }
        }
        feed.performScrollToNode(hasText("Artists you might like"))
        // Scrolling back up brings Albums for you on screen again for the tap.
        feed.performScrollToNode(hasText("Albums for you"))
        // The title must sit under a node that is a sibling of the shelf header, so the tap lands
        // on the album in Albums for you and not on the same text elsewhere.
        compose.onNode(hasText("Midnight Signals") and hasAnyAncestor(hasAnySibling(hasText("Albums for you")))).performClick()
        // The tap has opened the album once it is on top of the detail stack.
        compose.waitUntil(10_000) { viewModel.detailStack.value.lastOrNull()?.browseId == "MPREb_standinAlbum01" }
    }

    @Test
    fun tappingASongPlaysItAndThePillCarriesIt() {
        waitForHome()
        feed.performScrollToNode(hasText("Neon Harbor"))
        compose.onAllNodes(hasText("Neon Harbor")).onFirst().performClick()
        // The full player opens on the song; closing it leaves the playing song in the tab bar's pill.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Neon Harbor")).fetchSemanticsNodes().size >= 2 }
        // Back presses go through the dispatcher on the UI thread, which closes the full player.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntilDoesNotExist(hasText("Now playing"), 10_000)
        // Robolectric plays the stand-in's three-second clips faster than real time: the queue may have moved on
        // (or ended). The pill is what shows the current song outside the feed.
        compose.waitUntil(10_000) {
            // The current title is read again on each poll, since the queue keeps moving.
            val playing = playback.service.get().player?.currentMediaItem?.mediaMetadata?.title?.toString()
            // A substring match on a node outside any scrollable, which is where the pill shows
            // it.
            playing != null && compose.onAllNodes(hasText(playing, substring = true) and !hasAnyAncestor(hasScrollToIndexAction()))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun themeSettingChangesTheColours() {
        waitForHome()
        // The setting changes on the UI thread, and waitForIdle lets the recomposition finish
        // before the screenshot.
        compose.runOnUiThread { AppSettings.setThemeMode(ThemeMode.DARK) }
        compose.waitForIdle()
        val dark = screenshot("shell-dark")
        compose.runOnUiThread { AppSettings.setThemeMode(ThemeMode.LIGHT) }
        compose.waitForIdle()
        val light = screenshot("shell-light")
        // Dark and light must fall at opposite ends of the 0 to 1 scale; a pixel of (18, 18, 18),
        // for example, gives 54 / 765 ≈ 0.07.
        assertTrue(luminance(dark) < 0.2f && luminance(light) > 0.8f)
    }

    @Test
    fun linksPlayASongOpenAPageAndOpenThePlayer() {
        // A short link carrying a song id plays that song.
        MusicLink.consume(Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/stdSong0003")))
        compose.waitUntil(10_000) {
            // waitForIdle inside the condition lets Compose and the main looper run between
            // checks.
            compose.waitForIdle()
            // takeIf keeps getMediaItemAt off an empty queue.
            playback.service.get().player?.takeIf { it.mediaItemCount > 0 }?.getMediaItemAt(0)?.mediaMetadata?.title == "Afterglow Avenue"
        }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntilDoesNotExist(hasText("Now playing"), 10_000)
        // The player deep link brings Now playing back.
        PlayerDeepLink.consume(PlayerDeepLink.intent(compose.activity))
        waitForText("Now playing")
        MusicLink.consume(Intent(Intent.ACTION_VIEW, Uri.parse("https://music.youtube.com/browse/MPREb_standinAlbum01")))
        compose.waitUntil(10_000) { viewModel.detailStack.value.lastOrNull()?.browseId == "MPREb_standinAlbum01" }
        // A watch link with an unknown id ends in an error toast rather than playback.
        MusicLink.consume(Intent(Intent.ACTION_VIEW, Uri.parse("https://music.youtube.com/watch?v=stdUnknown1")))
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            ShadowToast.getTextOfLatestToast() == "Couldn't open this link."
        }
    }

    /** Draws the window into target/screenshots/[name].png; returns the colour of a bare spot. */
    private fun screenshot(name: String): Int {
        // The screenshot is taken on the UI thread, which also returns the bitmap.
        val bitmap = compose.runOnUiThread { saveScreenshot(compose.activity, name) }
        return bitmap.getPixel(bitmap.width / 2, 4)
    }

    /**
     * The plain mean of the three channels over 765, which is 3 × 255, so black gives 0 and white
     * gives 1, with no perceptual weighting.
     */
    private fun luminance(color: Int): Float =
        (android.graphics.Color.red(color) + android.graphics.Color.green(color) + android.graphics.Color.blue(color)) / 765f
}
