/*
 * Drives SearchScreen, LibraryScreen, DetailScreen and SongActionsSheet with a MainViewModel on a
 * 1000 by 1400 dp screen. The view model is built per test after TestServer.attach. The tests
 * follow search suggestions, filters and continuations, keep and clear recent searches, and sign
 * in to list playlists and songs. They also play an album from its third row, take a playlist
 * through create, add, rename and delete, and check that a refused like rolls back. Most waits go
 * through until, which polls a condition while pushing the main looper forward.
 */
package com.music.bitchord.ui.screens

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.music.bitchord.TestServer
import com.music.bitchord.data.LikeState
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.SongActionsSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1400dp")
class SearchLibraryScreensTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var standIn: StandIn
    private lateinit var vm: MainViewModel
    private var played: Pair<List<Song>, Int>? = null

    @Before
    fun setUp() {
        // A fresh attach and a fresh view model for each test, in that order.
        standIn = TestServer.attach()
        vm = MainViewModel(RuntimeEnvironment.getApplication())
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = until { shown(text) }

    /** Runs the main looper, its clock included (the view model's retries wait on it), until [done]. */
    private fun until(done: () -> Boolean) {
        // Uses a 20 s wall-clock limit. Each turn moves the looper clock 10 ms and also sleeps 10
        // ms of real time, so work on other threads can finish.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            // The deadline is checked before each turn, so a condition that never comes true fails
            // with "gave up waiting" instead of hanging.
            check(System.currentTimeMillis() < deadline) { "gave up waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** [tab], or the top detail page when one is open, with the song actions sheet over them. */
    private fun show(tab: @Composable (onActions: (Song) -> Unit) -> Unit) = rule.setContent {
        // Holds the song whose actions sheet is open; null hides the sheet, and the sheet's
        // dismiss callback resets it to null.
        var actions by remember { mutableStateOf<Song?>(null) }
        val top = vm.detailStack.collectAsState().value.lastOrNull()
        // While detailStack is empty the given tab is drawn, and its onActions opens the sheet.
        // Otherwise the top page is drawn: its back action pops the stack and its play callback
        // fills played.
        if (top == null) tab { actions = it }
        else DetailScreen(vm, top, null, false, vm::popDetail, { songs, i -> played = songs to i }, { actions = it }, {})
        actions?.let { SongActionsSheet(vm, it, { actions = null }, {}, {}, {}, {}) }
    }

    private fun signIn() {
        // Signs in as the first catalogue account and waits until the state is neither null nor
        // Loading. The assert then requires Success with that display name.
        vm.signIn(standIn.catalogue.accounts.first().email)
        until { vm.signInState.value.let { it != null && it !is UiState.Loading } }
        assertEquals(UiState.Success("Stand-in User"), vm.signInState.value)
    }

    @Test
    fun searchShowsSuggestionsSectionsAndFilters() {
        show { SearchScreen(vm, { _, _ -> }, it, {}) }
        // The only node with a set-text action is the search field; typing nova offers the
        // suggestion nova lights.
        rule.onNode(hasSetTextAction()).performTextInput("nova")
        waitFor("nova lights")
        rule.onNodeWithText("nova lights").performClick()
        waitFor("Neon Harbor")
        waitFor("Midnight Signals")
        assertTrue(shown("Albums"))
        rule.onAllNodesWithText("Songs").onFirst().performClick()
        // Seven songs match: the first page holds five, the rest come from the continuation.
        waitFor("Cardboard Moon")
        waitFor("Low Earth")
        // Under the Songs filter the album Midnight Signals must no longer show.
        assertTrue(!shown("Midnight Signals"))
    }

    @Test
    fun emptyResultAndRecentSearches() {
        show { SearchScreen(vm, { _, _ -> }, it, {}) }
        waitFor("Search for songs, albums and artists.")
        val field = rule.onNode(hasSetTextAction())
        // Each term is typed and submitted with the IME action; qqxz then gives No results, and
        // both terms appear as recent searches.
        listOf("slow tide", "qqxz").forEach { field.performTextReplacement(it); field.performImeAction() }
        waitFor("No results")
        rule.onNodeWithContentDescription("Clear search").performClick()
        waitFor("qqxz")
        // The first remove button takes away qqxz, the later search, so slow tide stays.
        rule.onAllNodesWithContentDescription("Remove from recent searches").onFirst().performClick()
        until { !shown("qqxz") }
        assertTrue(shown("slow tide"))
        rule.onNodeWithText("Clear").performClick()
        waitFor("Search for songs, albums and artists.")
        // Clear must empty the view model's list as well as the screen.
        assertEquals(emptyList<String>(), vm.recentSearches.value)
    }

    @Test
    fun libraryListsPlaylistsAndLikedSongs() {
        show { LibraryScreen(vm, { _, _ -> }, it, {}) }
        // Signed out, the library shows only the sign-in prompt, and Sign in leads to the account
        // screen with Add account.
        waitFor("Sign in to YouTube Music to see your playlists, albums and artists.")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Add account")
        signIn()
        waitFor("Road Trip Mix")
        waitFor("Evening Calm")
        waitFor("Neon Harbor")
        waitFor("Stone Bridge")
    }

    @Test
    fun albumPagePlaysFromItsThirdRow() {
        // An empty tab keeps the screen blank until openPage puts the album on detailStack.
        show { }
        vm.openPage("MPREb_standinAlbum01", "Midnight Signals", "", null)
        waitFor("Afterglow Avenue")
        // A node reading 3 must show, the number of the third row.
        assertTrue(shown("3"))
        rule.onNodeWithText("Afterglow Avenue").performClick()
        rule.waitForIdle()
        // The whole album goes to the play callback, and the tapped third row gives the zero-based
        // index 2.
        assertEquals(listOf("Neon Harbor", "Static Hearts", "Afterglow Avenue", "Radio Silence"), played!!.first.map { it.title })
        assertEquals(2, played!!.second)
    }

    @Test
    fun playlistIsCreatedFilledRenamedAndDeleted() {
        show { LibraryScreen(vm, { _, _ -> }, it, {}) }
        signIn()
        waitFor("Road Trip Mix")
        rule.onNodeWithContentDescription("Create playlist").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Test Mix")
        rule.onNodeWithText("Save").performClick()
        waitFor("Test Mix")
        // Long-press a song, add it to the new playlist through the picker.
        rule.onNodeWithText("Neon Harbor").performTouchInput { longClick() }
        rule.onNodeWithText("Add to playlist").performClick()
        // Once the picker is open, Test Mix appears on more than one node.
        until { rule.onAllNodesWithText("Test Mix").fetchSemanticsNodes().size > 1 }
        // The new playlist is taken from standIn.innertubeState, so the added song is checked
        // there rather than on screen.
        val created = standIn.innertubeState.playlists.values.first { it.title == "Test Mix" }
        rule.onAllNodesWithText("Test Mix")[1].performClick()
        until { created.entries.any { it.videoId == "stdSong0001" } }
        // Open it: rename and delete show at once.
        rule.onNodeWithText("Test Mix").performClick()
        until { rule.onAllNodesWithContentDescription("Rename playlist").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Rename playlist").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Road Mix Two")
        rule.onNodeWithText("Save").performClick()
        waitFor("Road Mix Two")
        rule.onNodeWithContentDescription("Delete playlist").performClick()
        rule.onNodeWithText("Delete").performClick()
        // Deleting pops the detail page, and the playlist must be gone both from the library and
        // from standIn's playlists.
        until { vm.detailStack.value.isEmpty() }
        waitFor("Road Trip Mix")
        assertTrue(!shown("Road Mix Two") && created.id !in standIn.innertubeState.playlists)
    }

    @Test
    fun refusedLikeRollsBack() {
        val ghost = Song("stdMissing01", "Ghost Track", "Nobody", null)
        // The tab opens the actions sheet for the song as soon as it is composed, so Like is
        // pressed straight after sign-in.
        show { onActions -> LaunchedEffect(Unit) { onActions(ghost) } }
        signIn()
        rule.onNodeWithText("Like").performClick()
        // After the refusal the override for the song must settle on INDIFFERENT and the Like
        // label must show again.
        until { LikeState.overrides.value[ghost.videoId] == LikeStatus.INDIFFERENT }
        waitFor("Like")
    }
}
