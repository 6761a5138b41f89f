/*
 * Drives ReplayScreen under Robolectric. With nothing recorded it shows the empty-state text.
 * After ListeningStats.record stores three plays, the clock is paused and the test taps the right
 * and left edges to step between pages. It then lets time run to see a page move on by itself, and
 * holds a press to see that the page stays.
 */
package com.music.bitchord.ui.replay

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.stats.ListeningStats
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplayScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * True when at least one node shows exactly this text, so repeated matches do not fail the
     * check.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun tap(x: Float) {
        // x is a fraction of the root's width at its vertical centre; here 0.8 steps forward and
        // 0.1 steps back. The 100 ms advance is needed because the clock does not run by itself.
        rule.onRoot().performTouchInput { click(Offset(width * x, centerY)) }
        rule.mainClock.advanceTimeBy(100)
    }

    @Test
    fun emptyStateWhenNothingWasRecorded() {
        rule.setContent { ReplayScreen {} }
        assertTrue(shows("Listen to some music and your Replay will appear here."))
    }

    @Test
    fun recordedPlaysTellTheStoryThatStepsPausesAndMovesOn() {
        val start = System.currentTimeMillis()
        val harbor = Song("stdSong0001", "Neon Harbor", "Nova Lights", null, albumName = "Midnight Signals")
        // Neon Harbor twice for 300_000 ms and Drift Wood once for 120_000 ms make 720_000 ms,
        // which is 12 minutes and matches the "12" asserted below.
        ListeningStats.record(context, harbor, start, 300_000)
        ListeningStats.record(context, harbor, start + 400_000, 300_000)
        ListeningStats.record(context, Song("stdSong0008", "Drift Wood", "Tide Pool", null), start + 800_000, 120_000)
        // With auto-advance off, the page timer moves only through advanceTimeBy calls.
        rule.mainClock.autoAdvance = false
        rule.setContent { ReplayScreen {} }
        rule.mainClock.advanceTimeBy(100)
        assertTrue(shows("Your Replay is ready."))
        tap(0.8f)
        assertTrue(shows("12"))
        assertTrue(shows("across 2 songs · 2 artists"))
        tap(0.1f)
        assertTrue(shows("Your Replay is ready."))
        // Each page moves on by itself, unless held.
        rule.mainClock.advanceTimeBy(6_500)
        assertTrue(shows("You listened to"))
        // The press is held for 10 s, longer than the 6.5 s that moved the page before, and the
        // page must still not change.
        rule.onRoot().performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(10_000)
        rule.onRoot().performTouchInput { up() }
        rule.mainClock.advanceTimeBy(100)
        assertTrue(shows("You listened to"))
        rule.mainClock.advanceTimeBy(6_500)
        assertTrue(shows("Nova Lights"))
        assertTrue(shows("2. Tide Pool · 1 play"))
        tap(0.8f)
        assertTrue(shows("1. Neon Harbor — Nova Lights · 2 plays"))
    }
}
