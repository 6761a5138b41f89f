/*
 * Drives YtMusicRepository against the test server's catalogue, and reads the server's own state
 * back to confirm that writes landed. Innertube's cookie and pageId carry over between calls, so
 * setUp and tearDown clear them around every test. signIn uses the cookie of the catalogue's first
 * account. Repository calls return a Result, which ok() unwraps so that a failure throws and fails
 * the test.
 */
package com.music.bitchord.data

import com.music.bitchord.TestServer
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.LikeStatus
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIn

/** YouTube Music rules through YtMusicRepository that the view model tests do not reach: radio, rating, saving, retry, quick picks. */
@RunWith(RobolectricTestRunner::class)
class YtMusicRepositoryTest {
    private lateinit var standIn: StandIn

    @Before
    fun setUp() {
        standIn = TestServer.attach()
        // A previous test in the same JVM may have left a session behind, so each test starts
        // signed out.
        Innertube.cookie = null
        Innertube.pageId = null
    }

    @After
    fun tearDown() {
        Innertube.cookie = null
        Innertube.pageId = null
    }

    private fun signIn() {
        Innertube.cookie = standIn.catalogue.accounts.first().cookie
    }

    private fun <T> Result<T>.ok(): T = getOrThrow()

    @Test
    fun radioAndSongMenu() = runBlocking {
        // The radio queue starts with the seed song and must hold at least one more.
        val queue = YtMusicRepository.radio("stdSong0008").ok()
        assertEquals("stdSong0008", queue.first().videoId)
        assertTrue(queue.size >= 2)
        val menu = YtMusicRepository.songMenu("stdSong0008").ok()
        // The song menu gives the album and artist browse ids that the catalogue lists for this
        // song.
        assertEquals("MPREb_standinAlbum03", menu.albumBrowseId)
        assertEquals("UCstandinArtistRiver02", menu.artistBrowseId)
    }

    @Test
    fun rateSaveAndLibraryFeedback() = runBlocking {
        signIn()
        // A like is checked in two places: the song menu's status, and the VLLM listing.
        YtMusicRepository.rate("stdSong0006", LikeStatus.LIKE).ok()
        assertEquals(LikeStatus.LIKE, YtMusicRepository.songMenu("stdSong0006").ok().likeStatus)
        assertTrue(YtMusicRepository.browseSongs("VLLM").ok().songs.any { it.videoId == "stdSong0006" })
        YtMusicRepository.rate("stdSong0006", LikeStatus.INDIFFERENT).ok()
        // Setting INDIFFERENT must remove the song from the server's liked set, not just hide it
        // in the app.
        assertFalse("stdSong0006" in standIn.innertubeState.liked)

        // Saving uses the OLAK id, and the saved flag is then read back through browseSongs of the
        // MPREb id.
        YtMusicRepository.setSaved("OLAK5uy_standinAlbum02", true).ok()
        assertEquals(true, YtMusicRepository.browseSongs("MPREb_standinAlbum02").ok().library!!.saved)

        // The token is taken from the raw next response for stdSong0007, then sent through
        // setLibraryStatus. The song must then appear in the library's added list.
        val token = feedbackToken(Innertube.next("stdSong0007"))
        YtMusicRepository.setLibraryStatus(token).ok()
        assertTrue(YtMusicRepository.library().ok().added.any { it.videoId == "stdSong0007" })
    }

    /** The "Add to library" feedback token of the first queue entry's menu. */
    private fun feedbackToken(json: JsonElement): String {
        // Searches depth first. An object's own feedbackToken wins; otherwise the search tries its
        // values in order. Arrays are searched in order, and any primitive gives null.
        fun find(node: JsonElement): String? = when (node) {
            is JsonObject -> node["feedbackToken"]?.jsonPrimitive?.content ?: node.values.firstNotNullOfOrNull(::find)
            is kotlinx.serialization.json.JsonArray -> node.firstNotNullOfOrNull(::find)
            else -> null
        }
        // Fails the test if the response holds no token at all.
        return find(json)!!
    }

    @Test
    fun rejectedCallIsRetriedAfterRefreshAndErrorsFail() = runBlocking {
        signIn()
        // This first call sets up the session that the server is about to expire.
        YtMusicRepository.home().ok()
        standIn.innertubeState.expireSessions()
        // The first try is refused with 401; the refreshed session scope makes the second one pass.
        assertTrue(YtMusicRepository.home().ok().shelves.isNotEmpty())
        // An unknown channel comes back as a failed Result whose message contains 404. It is not
        // retried into success.
        assertTrue(YtMusicRepository.artistPage("UCnobody").exceptionOrNull()!!.message!!.contains("404"))
    }

    @Test
    fun quickPicksFallBackToReleasesThenHome() = runBlocking {
        // The ids of the home feed's Quick picks shelf. Items without a videoId are dropped.
        val quick = YtMusicRepository.home().ok().shelves.first { it.title == "Quick picks" }.items.mapNotNull { it.videoId }
        // With nothing excluded, quickPicks gives the same ids in the same order as the home
        // shelf.
        assertEquals(quick, YtMusicRepository.quickPicks(emptySet()).ok().map { it.videoId })
        val newest = standIn.catalogue.albums.maxBy { it.year }.id
        val releases = standIn.catalogue.songs.filter { it.albumId == newest }.map { it.videoId }
        // When every quick pick is excluded, the songs of the catalogue album with the highest
        // year come back, in catalogue order.
        assertEquals(releases, YtMusicRepository.quickPicks(quick.toSet()).ok().map { it.videoId })
        val everything = standIn.catalogue.songs.map { it.videoId }.toSet()
        // When every song is excluded, the result falls back to the home shelf's ids again.
        assertEquals(quick, YtMusicRepository.quickPicks(everything).ok().map { it.videoId })
    }
}
