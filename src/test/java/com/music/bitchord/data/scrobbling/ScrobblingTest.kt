package com.music.bitchord.data.scrobbling

import com.music.bitchord.TestServer
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.submitLastListen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScrobblingTest {
    private val standIn = TestServer.attach()
    private val lastfm = standIn.catalogue.lastfm

    @Test
    fun playedPastTheThresholdIsScrobbledOnceStoppedEarlyOrTooShortIsNot() = runBlocking {
        // The calls must come in this order: initialize, then getMobileSession for a session key,
        // then configure with that key so later scrobble calls are signed.
        LastFM.initialize(lastfm.apiKey, lastfm.secret)
        val session = LastFM.getMobileSession(lastfm.user, lastfm.password).getOrThrow().session
        LastFM.configure("https://ws.audioscrobbler.com/2.0/", lastfm.apiKey, lastfm.secret, session.key)
        val manager = ScrobbleManager(CoroutineScope(Dispatchers.Default)).apply {
            scrobbleDelaySeconds = 1
            // With primary-artist mode on, "Nova Lights & River Echo" is expected to be sent as
            // just "Nova Lights".
            usePrimaryArtistOnly = true
        }
        val played = Song("stdSong0002", "Static Hearts", "Nova Lights & River Echo", null)
        val early = Song("stdSong0003", "Afterglow Avenue", "Nova Lights", null)
        val short = Song("stdSong0004", "Radio Silence", "Nova Lights", null)
        val before = standIn.lastfmState.scrobbles.size

        // 600 ms, a pause, then 600 ms more: the played time adds up past the 1 s threshold.
        manager.onPlayerStateChanged(true, played, 201_000)
        delay(600)
        manager.onPlayerStateChanged(false, played, null)
        delay(600)
        manager.onPlayerStateChanged(true, played, null)
        delay(600)
        // The same song with its duration repeated while already playing must not restart the
        // played-time count.
        manager.onPlayerStateChanged(true, played, 201_000)
        delay(1_200)
        // Switching songs must leave exactly one scrobble for "Static Hearts", even though it was
        // reported playing more than once.
        manager.onPlayerStateChanged(true, early, 176_000)
        delay(300)
        // 300 ms is under the threshold, so this song only gets a now-playing notice.
        manager.onPlayerStateChanged(false, early, null)
        // The played time here (1.5 s) passes the threshold, yet a 20-second song is expected not
        // to be scrobbled.
        manager.onPlayerStateChanged(true, short, 20_000)
        delay(1_500)
        manager.destroy()
        delay(300)

        val scrobbles = standIn.lastfmState.scrobbles.drop(before)
        assertEquals(listOf("Static Hearts"), scrobbles.map { it.track })
        assertEquals("Nova Lights", scrobbles.single().artist)
        assertTrue(standIn.lastfmState.nowPlaying.any { it.track == "Afterglow Avenue" })
    }

    @Test
    fun aFinishedListenReachesListenBrainz() = runBlocking {
        val token = standIn.catalogue.listenbrainz.token
        val song = Song("stdSong0008", "Drift Wood", "River Echo", null, albumName = "Quiet Currents")
        val now = System.currentTimeMillis()
        // The listen started 150,000 ms ago, so listened_at is expected to be the start time in
        // whole seconds: now/1000 − 150.
        submitLastListen(token, song, now - 150_000, 205_000)
        val listen = standIn.listenBrainzState.listens.last().listen
        assertEquals(now / 1000 - 150, listen["listened_at"]!!.jsonPrimitive.content.toLong())
        assertEquals("Drift Wood", listen["track_metadata"]!!.jsonObject["track_name"]!!.jsonPrimitive.content)

        // Under half the song is no listen; a wrong token is refused.
        assertFalse(ListenBrainzManager.submitFinished(token, song, now - 60_000, now, 205_000, false).getOrThrow())
        assertTrue(ListenBrainzManager.submitFinished("wrong", song, now - 150_000, now, 205_000, false).isFailure)
    }
}
