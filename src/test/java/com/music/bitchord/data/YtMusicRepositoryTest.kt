package com.music.bitchord.data

import com.music.bitchord.TestServer
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIn

/** The YouTube Music jobs through YtMusicRepository against the stand-in's InnerTube. */
@RunWith(RobolectricTestRunner::class)
class YtMusicRepositoryTest {
    private lateinit var standIn: StandIn

    @Before
    fun setUp() {
        standIn = TestServer.attach()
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
    fun homeMoreAndSupplement() = runBlocking {
        val home = YtMusicRepository.home().ok()
        assertTrue(home.shelves.size >= 2)
        assertTrue(home.shelves.first { it.title == "Quick picks" }.items.count { it.videoId != null } >= 2)
        val more = YtMusicRepository.moreHome(home.continuation!!).ok()
        assertTrue(more.shelves.any { shelf -> shelf.items.any { it.browseId == "UCstandinArtistRiver02" } })
        assertEquals(null, more.continuation)
        assertTrue(YtMusicRepository.homeSupplement("FEmusic_new_releases").ok().first().items.size >= 2)
    }

    @Test
    fun searchFiltersContinuationAndSuggestions() = runBlocking {
        val all = YtMusicRepository.searchPage("nova lights", SearchFilter.ALL).ok()
        assertEquals("UCstandinArtistNova01", (all.rows.first() as SearchResult.Browse).item.browseId)
        assertTrue(all.rows.count { it is SearchResult.Track } >= 2)

        val songs = YtMusicRepository.searchPage("nova", SearchFilter.SONGS).ok()
        val rest = YtMusicRepository.searchContinuation(songs.continuation!!, SearchFilter.SONGS).ok()
        val ids = (songs.rows + rest.rows).map { (it as SearchResult.Track).song.videoId }
        assertEquals(standIn.catalogue.songs.filter { it.artistId == "UCstandinArtistNova01" }.map { it.videoId }, ids)
        assertEquals(null, rest.continuation)

        val albums = YtMusicRepository.search("nova", SearchFilter.ALBUMS).ok()
        assertEquals(listOf(BrowseType.ALBUM, BrowseType.ALBUM), albums.map { (it as SearchResult.Browse).item.type })
        assertTrue("neon harbor" in YtMusicRepository.searchSuggestions("ne").ok())
    }

    @Test
    fun libraryAndPlaylistsNeedSignIn() = runBlocking {
        assertTrue(YtMusicRepository.userPlaylists().exceptionOrNull()!!.message!!.contains("401"))
        signIn()
        val library = YtMusicRepository.library().ok()
        assertTrue(library.likedSongs.size >= 2)
        assertEquals(listOf("Playlists", "Albums", "Artists"), library.shelves.map { it.title })
        assertTrue(library.shelves.first().items.any { it.browseId == "VLLM" })
        assertTrue(YtMusicRepository.userPlaylists().ok().any { it.playlistId == "PLstandinRoadTrip01" })
    }

    @Test
    fun albumArtistAndPlaylistPages() = runBlocking {
        val album = YtMusicRepository.browseSongs("MPREb_standinAlbum01").ok()
        assertEquals("Midnight Signals", album.header!!.title)
        assertEquals(4, album.songs.size)
        assertTrue(album.songs.all { it.artist == "Nova Lights" })
        assertEquals("OLAK5uy_standinAlbum01", album.library!!.playlistId)

        val artist = YtMusicRepository.artistPage("UCstandinArtistNova01").ok()
        assertEquals(7, artist.songs.size)
        assertTrue(artist.sections.first { it.title == "Albums" }.items.size >= 2)

        val page = YtMusicRepository.browseSongs("VLOLAK5uy_UCstandinArtistNova01").ok()
        val more = YtMusicRepository.moreSongs(page.continuation!!).ok()
        assertEquals(7, (page.songs + more.songs).distinctBy { it.videoId }.size)
        assertEquals(false, YtMusicRepository.playlistOwned("VLPLstandinRoadTrip01").ok())
        signIn()
        assertEquals(true, YtMusicRepository.browseSongs("VLPLstandinRoadTrip01").ok().owned)
    }

    @Test
    fun moodsShelvesAndArtwork() = runBlocking {
        val sections = YtMusicRepository.moodAndGenres().ok()
        assertEquals(listOf("Chill", "Energize", "Focus"), sections.single().items.map { it.title })
        val chill = sections.first().items.first { it.title == "Chill" }
        val shelves = YtMusicRepository.moodGenreShelves(chill.browseId, chill.params).ok()
        assertEquals(listOf("stdSong0008", "stdSong0010", "stdSong0011"), shelves.first().items.map { it.videoId })
        assertNotNull(YtMusicRepository.moodGenreArtwork(chill.browseId, chill.params).ok())
    }

    @Test
    fun radioAndSongMenu() = runBlocking {
        val queue = YtMusicRepository.radio("stdSong0008").ok()
        assertEquals("stdSong0008", queue.first().videoId)
        assertTrue(queue.size >= 2)
        val menu = YtMusicRepository.songMenu("stdSong0008").ok()
        assertEquals("MPREb_standinAlbum03", menu.albumBrowseId)
        assertEquals("UCstandinArtistRiver02", menu.artistBrowseId)
    }

    @Test
    fun rateSaveAndLibraryFeedback() = runBlocking {
        signIn()
        YtMusicRepository.rate("stdSong0006", LikeStatus.LIKE).ok()
        assertEquals(LikeStatus.LIKE, YtMusicRepository.songMenu("stdSong0006").ok().likeStatus)
        assertTrue(YtMusicRepository.browseSongs("VLLM").ok().songs.any { it.videoId == "stdSong0006" })
        YtMusicRepository.rate("stdSong0006", LikeStatus.INDIFFERENT).ok()
        assertFalse("stdSong0006" in standIn.innertubeState.liked)

        YtMusicRepository.setSaved("OLAK5uy_standinAlbum02", true).ok()
        assertEquals(true, YtMusicRepository.browseSongs("MPREb_standinAlbum02").ok().library!!.saved)

        val token = feedbackToken(Innertube.next("stdSong0007"))
        YtMusicRepository.setLibraryStatus(token).ok()
        assertTrue(YtMusicRepository.library().ok().added.any { it.videoId == "stdSong0007" })
    }

    /** The "Add to library" feedback token of the first queue entry's menu. */
    private fun feedbackToken(json: JsonElement): String {
        fun find(node: JsonElement): String? = when (node) {
            is JsonObject -> node["feedbackToken"]?.jsonPrimitive?.content ?: node.values.firstNotNullOfOrNull(::find)
            is kotlinx.serialization.json.JsonArray -> node.firstNotNullOfOrNull(::find)
            else -> null
        }
        return find(json)!!
    }

    @Test
    fun playlistCreateRenameAddRemoveDelete() = runBlocking {
        signIn()
        val id = YtMusicRepository.createPlaylist("Mine", PlaylistPrivacy.PRIVATE, listOf("stdSong0002")).ok()
        val added = YtMusicRepository.addToPlaylist(id, listOf("stdSong0004", "stdSong0005")).ok()
        assertEquals(setOf("stdSong0004", "stdSong0005"), added.keys)
        YtMusicRepository.renamePlaylist(id, "Renamed").ok()
        YtMusicRepository.removeFromPlaylist(id, listOf(added.getValue("stdSong0004") to "stdSong0004")).ok()
        val page = YtMusicRepository.browseSongs("VL$id").ok()
        assertEquals("Renamed", page.header!!.title)
        assertEquals(listOf("stdSong0002", "stdSong0005"), page.songs.map { it.videoId })
        assertTrue(page.suggested.isNotEmpty())
        YtMusicRepository.deletePlaylist(id).ok()
        assertTrue(YtMusicRepository.browseSongs("VL$id").exceptionOrNull()!!.message!!.contains("404"))
    }

    @Test
    fun accountChannelsAndHistory() = runBlocking {
        assertTrue(YtMusicRepository.account().isFailure)
        signIn()
        assertEquals("Stand-in User", YtMusicRepository.account().ok().name)
        val brand = YtMusicRepository.accountChannels().ok().first { it.pageId != null }
        Innertube.pageId = brand.pageId
        assertEquals(brand.name, YtMusicRepository.account().ok().name)
        Innertube.pageId = null

        Innertube.player("stdSong0010")
        assertEquals("stdSong0010", YtMusicRepository.history().ok().first().videoId)
        assertEquals("stdSong0010", YtMusicRepository.homeRecentlyPlayed().ok().items.first().videoId)
        assertEquals("stdSong0010", YtMusicRepository.recents().ok().first().videoId)
    }

    @Test
    fun rejectedCallIsRetriedAfterRefreshAndErrorsFail() = runBlocking {
        signIn()
        YtMusicRepository.home().ok()
        standIn.innertubeState.expireSessions()
        // The first try is refused with 401; the refreshed session scope makes the second one pass.
        assertTrue(YtMusicRepository.home().ok().shelves.isNotEmpty())
        assertTrue(YtMusicRepository.artistPage("UCnobody").exceptionOrNull()!!.message!!.contains("404"))
    }

    @Test
    fun quickPicksFallBackToReleasesThenHome() = runBlocking {
        val quick = YtMusicRepository.home().ok().shelves.first { it.title == "Quick picks" }.items.mapNotNull { it.videoId }
        assertEquals(quick, YtMusicRepository.quickPicks(emptySet()).ok().map { it.videoId })
        val newest = standIn.catalogue.albums.maxBy { it.year }.id
        val releases = standIn.catalogue.songs.filter { it.albumId == newest }.map { it.videoId }
        assertEquals(releases, YtMusicRepository.quickPicks(quick.toSet()).ok().map { it.videoId })
        val everything = standIn.catalogue.songs.map { it.videoId }.toSet()
        assertEquals(quick, YtMusicRepository.quickPicks(everything).ok().map { it.videoId })
    }
}
