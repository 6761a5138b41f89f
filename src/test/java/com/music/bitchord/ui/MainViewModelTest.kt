/*
 * Exercises MainViewModel against the server that TestServer.attach provides: home and explore
 * feeds, detail pages, library and history that need sign-in, profiles, and playlist and album
 * edits that are then checked on the server's innertubeState. The view model publishes its results
 * as StateFlows, mostly of UiState, and finishes its work on the main looper. The tests therefore
 * call an action and then block in await, which runs the looper in 10 ms steps until the flow's
 * value passes a predicate. settled, success, page and songsOf build on await to wait out Loading
 * and unwrap Success, and they fail with the last seen state if that never happens.
 */
package com.music.bitchord.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.music.bitchord.R
import com.music.bitchord.TestServer
import com.music.bitchord.data.model.DetailPage
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import java.time.Duration

/**
 * JUnit runs setUp before each test, so every test gets its own view model.
 */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private lateinit var standIn: StandIn
    private lateinit var app: Application
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        // Attached first, so the view model is built with the server already in place.
        standIn = TestServer.attach()
        app = ApplicationProvider.getApplicationContext()
        vm = MainViewModel(app)
    }

    /** Runs the main looper (and its clock) until [done] holds. */
    private fun until(what: () -> Any?, done: () -> Boolean) {
        // A 20 s budget, with each round idling 10 ms of looper clock and then sleeping 10 ms of
        // real time.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "gave up waiting; last ${what()}" }
            Thread.sleep(10)
        }
    }

    private fun <T> await(flow: StateFlow<T>, done: (T) -> Boolean): T {
        // Returns flow.value as read after the predicate passed.
        until({ flow.value }) { done(flow.value) }
        return flow.value
    }

    /**
     * Any state other than Loading ends the wait, Error included.
     */
    private fun <T> settled(flow: StateFlow<UiState<T>>): UiState<T> = await(flow) { it !is UiState.Loading }

    /**
     * A settled state that is not Success fails the test with an AssertionError that holds the
     * flow's current value.
     */
    private fun <T> success(flow: StateFlow<UiState<T>>): T =
        (settled(flow) as? UiState.Success)?.data ?: throw AssertionError("expected success, got ${flow.value}")

    /**
     * Waits for the newest stack entry with this browseId to leave Loading. If no entry has the
     * id, the predicate passes at once, because null is not Loading, and last() then throws.
     */
    private fun page(browseId: String): DetailPage =
        await(vm.detailStack) { stack -> stack.lastOrNull { it.browseId == browseId }?.songs !is UiState.Loading }
            .last { it.browseId == browseId }

    /**
     * An error or a still-loading page ends in an AssertionError naming the browseId and its songs
     * state.
     */
    private fun songsOf(browseId: String): List<Song> =
        (page(browseId).songs as? UiState.Success)?.data ?: throw AssertionError("page $browseId: ${page(browseId).songs}")

    private fun signIn() {
        // Signs in with the email of the catalogue's first account.
        vm.signIn(standIn.catalogue.accounts.first().email)
        // null means no attempt yet, so both null and Loading are waited out; the result must be
        // Success with the display name.
        assertEquals(UiState.Success("Stand-in User"), await(vm.signInState) { it != null && it !is UiState.Loading })
    }

    private fun titles(songs: List<Song>) = songs.map { it.title }

    @Test
    fun loadsHomeAndItsNextPageThenExploreAndAMood() {
        vm.loadHome()
        await(vm.home) { state -> (state as? UiState.Success)?.data?.any { it.title == "Quick picks" } == true }
        // loadMoreHome is called only once homeLoadingMore has gone false.
        await(vm.homeLoadingMore) { !it }
        vm.loadMoreHome()
        // The cast has no ?., so a state that is not Success fails the test with a
        // ClassCastException.
        val home = await(vm.home) { state -> (state as UiState.Success).data.any { it.title == "Featured playlists" } }
        val shown = (home as UiState.Success).data.map { it.title.lowercase() }
        // After the second page merges in, no shelf title repeats, whatever its case.
        assertEquals(shown.distinct(), shown)
        // A song card's subtitle is the song's artist (a row's and a two-row card's alike).
        assertEquals("Nova Lights", home.data.first { it.title == "Quick picks" }.items!!.first { it.title == "Neon Harbor" }.subtitle)

        vm.loadExplore()
        // The first explore section is the moods, listed in the catalogue's order.
        val moods = success(vm.explore).first()
        assertEquals(standIn.catalogue.moods.map { it.title }, moods.items.map { it.title })
        // Artwork can arrive after the first Success, so the test waits again until every mood
        // item has some.
        await(vm.explore) { state -> (state as UiState.Success).data.first().items.all { it.artwork != null } }
        vm.openMoodGenre(moods.items.first())
        val chill = success(vm.moodGenreShelves).first().items
        assertEquals(listOf("Drift Wood", "Slow Tide", "Willow Rain"), chill.map { it.title })
        assertEquals("River Echo", chill.first().subtitle)
    }

    @Test
    fun opensAlbumArtistPlaylistAndLocalPages() {
        // Each openPage call pushes an entry onto detailStack; the six calls below leave six
        // entries.
        vm.openPage("MPREb_standinAlbum01", "Midnight Signals", "", null)
        assertEquals(listOf("Neon Harbor", "Static Hearts", "Afterglow Avenue", "Radio Silence"), titles(songsOf("MPREb_standinAlbum01")))
        vm.openPage("UCstandinArtistRiver02", "River Echo", "", null)
        assertTrue(titles(songsOf("UCstandinArtistRiver02")).containsAll(listOf("Drift Wood", "Stone Bridge")))
        assertTrue(page("UCstandinArtistRiver02").sections.isNotEmpty())
        // The artist page carries its subscriber count as shortened text.
        assertEquals("840K", page("UCstandinArtistRiver02").subscriberCountText)
        // Opened with an empty title, the playlist page takes its title from the server's reply.
        vm.openPage("VLPLstandinEvening02", "", "", null)
        assertEquals(listOf("Slow Tide", "Afterglow Avenue", "Stone Bridge"), titles(songsOf("VLPLstandinEvening02")))
        assertEquals("Evening Calm", page("VLPLstandinEvening02").title)
        vm.openPage("VLPLstandinMissing", "Missing", "", null)
        // An unknown playlist still stays on the stack, with its songs in Error.
        assertTrue(page("VLPLstandinMissing").songs is UiState.Error)
        vm.openPage("local:downloads", "Downloads", "", null)
        assertEquals(UiState.Error("No downloaded tracks"), page("local:downloads").songs)
        vm.openPage("local:all", "On this device", "", null)
        // local:all fails with the storage_required_read message.
        assertEquals(UiState.Error(app.getString(R.string.storage_required_read)), page("local:all").songs)
        // Error pages count too, so all six openPage calls are still on the stack.
        assertEquals(6, vm.detailStack.value.size)
        // popDetail drops the newest entry, local:all, which leaves local:downloads on top.
        vm.popDetail()
        assertEquals("local:downloads", vm.detailStack.value.last().browseId)
    }

    @Test
    fun libraryAndHistoryNeedSignInThenLoadTheAccountsData() {
        // Signed out, library and history turn to Error at once, so their values are checked
        // without await.
        vm.loadLibrary()
        assertEquals(UiState.Error(app.getString(R.string.library_sign_in_description)), vm.library.value)
        vm.loadHistory()
        assertEquals(UiState.Error(app.getString(R.string.history_sign_in_required)), vm.history.value)
        // An email that matches no account ends in Error and adds no account.
        vm.signIn("nobody@example.test")
        assertTrue(await(vm.signInState) { it is UiState.Error } is UiState.Error)
        assertFalse(vm.googleAccounts.value.any())

        // The server's history is emptied, so the loadHistory below must report history_empty.
        standIn.innertubeState.history.clear()
        signIn()
        assertEquals(listOf("standin.user@example.test"), vm.googleAccounts.value.map { it.accountId })
        val library = success(vm.library)
        val liked = standIn.innertubeState.liked.toSet()
        assertEquals(liked, library.likedSongs.map { it.videoId }.toSet())
        // Every liked id on the server is marked LIKE in the view model.
        assertTrue(liked.all { vm.likeStatuses.value[it] == LikeStatus.LIKE })
        assertTrue(await(vm.playlists) { it.isNotEmpty() }.any { it.title == "Road Trip Mix" })
        assertEquals("Stand-in User", await(vm.account) { it != null }!!.name)
        vm.loadHistory()
        assertEquals(UiState.Error(app.getString(R.string.history_empty)), settled(vm.history))
        // No history: no empty "Recently played" shelf on Home.
        await(vm.homeRecentlyPlayedLoading) { !it }
        assertTrue(success(vm.home).none { it.title == "Recently played" })
        // Waits for the single account's two profiles; the brand profile is the one with a pageId.
        val brand = await(vm.googleAccounts) { it.single().profiles.size == 2 }.single().profiles.first { it.pageId != null }
        vm.selectProfile(brand.profileId)
        assertEquals("Stand-in Brand", await(vm.account) { it != null }!!.name)
        assertEquals(brand.profileId, vm.activeProfileId.value)
        // A new view model picks the stored session and profile up again.
        assertEquals(brand.profileId, MainViewModel(app).activeProfileId.value)
        // Signing out forgets the account's likes.
        vm.signOut("standin.user@example.test")
        // The wait passes only when every like status has been dropped.
        await(vm.likeStatuses) { it.isEmpty() }
    }

    @Test
    fun editsPlaylistsAndSavesAlbumsOnTheServer() {
        signIn()
        await(vm.playlistsLoading) { !it }
        val state = standIn.innertubeState
        // nanoTime keeps the name unique, so lookups by title find only this playlist even when
        // the server already holds playlists from earlier runs.
        val name = "View model list ${System.nanoTime()}"
        val first = Song("stdSong0004", "Radio Silence", "Nova Lights", null)
        // The playlist is created with its first song.
        vm.newPlaylist(name, PlaylistPrivacy.PRIVATE, first)
        val created = await(vm.playlists) { list -> list.any { it.title == name } }.first { it.title == name }
        assertEquals(listOf("stdSong0004"), state.playlists[created.playlistId]!!.entries.map { it.videoId })

        vm.openPage(created.browseId, name, "", null)
        assertEquals(listOf("Radio Silence"), titles(songsOf(created.browseId)))
        vm.addSongToPlaylist(created, Song("stdSong0005", "Orbit Lines", "Nova Lights", null))
        // The page on top of the stack picks the added song up without being reopened.
        await(vm.detailStack) { (it.last().songs as UiState.Success).data.size == 2 }
        assertEquals(listOf("stdSong0004", "stdSong0005"), state.playlists[created.playlistId]!!.entries.map { it.videoId })
        val added = songsOf(created.browseId).last()
        // The added entry on the page carries a setVideoId, and that song is what
        // removeFromPlaylist receives.
        assertNotNull(added.setVideoId)
        vm.removeFromPlaylist(created.browseId, added)
        await(vm.detailStack) { (it.last().songs as UiState.Success).data.size == 1 }
        assertEquals(listOf("stdSong0004"), state.playlists[created.playlistId]!!.entries.map { it.videoId })

        vm.renameUserPlaylist(created, "$name renamed")
        await(vm.playlists) { list -> list.any { it.title == "$name renamed" } }
        assertEquals("$name renamed", state.playlists[created.playlistId]!!.title)
        // Renaming also updates the open page's title.
        assertEquals("$name renamed", vm.detailStack.value.last().title)
        vm.removePlaylist(created)
        await(vm.playlists) { list -> list.none { it.playlistId == created.playlistId } }
        // The deleted playlist's page was the only one on the stack, and removing the playlist
        // leaves the stack empty.
        assertTrue(vm.detailStack.value.isEmpty())
        assertFalse(created.playlistId in state.playlists)

        vm.openPage("MPREb_standinAlbum03", "Quiet Currents", "", null)
        // The album page's library info holds the saved flag and the playlistId under which the
        // server stores the album.
        val saved = page("MPREb_standinAlbum03").library!!
        vm.toggleSaved("MPREb_standinAlbum03")
        await(vm.detailStack) { it.last().library?.saved == !saved.saved }
        // The server's saved set has to flip membership, in step with the page's saved flag.
        until({ state.saved }) { (saved.playlistId in state.saved) != saved.saved }
    }
}
