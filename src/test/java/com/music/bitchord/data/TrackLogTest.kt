/*
 * Exercises two stores of global state. TrackLog files lines under a track id, and NerdStats
 * supplies the race status for a track's report. LikeState merges seeded likes with statuses set
 * locally.
 */
package com.music.bitchord.data

import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackLogTest {
    @Test
    fun linesWithoutAnIdGoToTheTrackTheCoroutineIsAbout() {
        runBlocking {
            // The TrackLog.about context marks the coroutine, so a d call without an id is filed
            // under logA.
            launch(TrackLog.about("logA")) { TrackLog.d("T", "warming logA") }.join()
        }
        TrackLog.w("T", "about logB", "logB")
        TrackLog.d("T", "untied line")
        NerdStats.onLosslessRaceStart("logA")
        // Only the race for logB is ended, so logA's race is still reported as running below.
        NerdStats.onLosslessRaceEnd("logB") // another track's end leaves logA's race running

        // NerdStats.current.value is passed in so that the report includes logA's race state.
        val text = TrackLog.forTrack(Song("logA", "Title", "Artist", null), NerdStats.current.value)
        assertTrue(text.startsWith("Title — Artist (logA)"))
        assertTrue(text.contains("lossless race running"))
        assertTrue(text.contains("D/T: warming logA"))
        // Lines tied to logB and lines with no track id must both be left out of logA's report.
        assertFalse(text.contains("logB") || text.contains("untied"))
    }

    @Test
    fun seededLikesNeverOverrideAStatusSetHere() {
        LikeState.set("likeA", LikeStatus.INDIFFERENT)
        // Seeding after the local set keeps likeA at INDIFFERENT. likeB has no local status, so it
        // takes LIKE from the seed.
        LikeState.seedLiked(setOf("likeA", "likeB"))
        assertEquals(LikeStatus.INDIFFERENT, LikeState.overrides.value["likeA"])
        assertEquals(LikeStatus.LIKE, LikeState.overrides.value["likeB"])
    }
}
