package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryState
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UserPlaylist
import kotlinx.serialization.json.JsonObject

/**
 * YouTube Music for the ui and playback. Each Result member runs one of the data functions of this
 * package through callWithRetry; the other members are the pieces those functions share.
 */
object YtMusicRepository {
    /** One page of search rows and the token of the next page. */
    data class SearchPage(val rows: List<SearchResult>, val continuation: String?)

    /** One page of a browse id's songs with what its header tells. */
    data class SongPage(
        val songs: List<Song>,
        val continuation: String?,
        val suggested: List<Song> = emptyList(),
        val header: Header? = null,
        val description: String? = null,
        val library: LibraryState? = null,
        /** Whether the listener owns the playlist; null when not known. */
        val owned: Boolean? = null,
    ) {
        data class Header(val title: String, val subtitle: String, val thumbnailUrl: String?)
    }

    /** The Library screen's shelves: title to the feed's browse id. */
    val LIBRARY_FEEDS = listOf(
        "Playlists" to "FEmusic_liked_playlists",
        "Albums" to "FEmusic_liked_albums",
        "Artists" to "FEmusic_library_corpus_artists",
    )

    /**
     * The label names the call for callWithRetry; calls that take a browse id carry it in the
     * label, such as "homeSupplement <id>".
     */
    suspend fun home() = callWithRetry("home") { homeCall() }
    /**
     * Fully qualified on purpose: an unqualified moreHome(token) inside this object resolves to
     * this member, so the call would recurse into itself instead of reaching the package function.
     */
    suspend fun moreHome(token: String) = callWithRetry("moreHome") { com.music.bitchord.data.moreHome(token) }
    suspend fun homeSupplement(browseId: String) = callWithRetry("homeSupplement $browseId") { homeSupplementCall(browseId) }
    suspend fun homeRecentlyPlayed() = callWithRetry("homeRecentlyPlayed") { homeRecentlyPlayedCall() }
    suspend fun quickPicks(excludeSongIds: Set<String>) = callWithRetry("quickPicks") { com.music.bitchord.data.quickPicks(excludeSongIds) }
    suspend fun recents() = callWithRetry("recents") { com.music.bitchord.data.recents() }
    suspend fun history() = callWithRetry("history") { historyCall() }
    suspend fun library() = callWithRetry("library") { com.music.bitchord.data.library() }
    suspend fun libraryPlaylists() = callWithRetry("libraryPlaylists") { com.music.bitchord.data.libraryPlaylists() }

    /** The listener's playlists in the library (not the liked-music list). */
    suspend fun userPlaylists() = callWithRetry("userPlaylists") {
        // Keeps only cards whose browse id starts with "VL", leaving out "VLLM" (the liked-music
        // list); the id handed on drops the prefix, so "VLPLabc" becomes "PLabc".
        libraryItemsPaged("FEmusic_liked_playlists").mapNotNull { item ->
            val id = item.browseId?.takeIf { it.startsWith("VL") && it != "VLLM" } ?: return@mapNotNull null
            UserPlaylist(id.removePrefix("VL"), item.title, item.subtitle, item.thumbnailUrl)
        }
    }

    /**
     * Returns the rows alone; the continuation of this first page is dropped, and searchPage keeps
     * it.
     */
    suspend fun search(query: String, filter: SearchFilter) =
        callWithRetry("search") { com.music.bitchord.data.searchPage(query, filter).rows }
    suspend fun searchPage(query: String, filter: SearchFilter) =
        callWithRetry("searchPage") { com.music.bitchord.data.searchPage(query, filter) }
    suspend fun searchContinuation(token: String, filter: SearchFilter) =
        callWithRetry("searchContinuation") { com.music.bitchord.data.searchContinuation(token, filter) }
    suspend fun searchSuggestions(input: String) = callWithRetry("searchSuggestions") { com.music.bitchord.data.searchSuggestions(input) }

    /**
     * Other members that take a browse id put it in the label in the same way.
     */
    suspend fun browseSongs(browseId: String) = callWithRetry("browse $browseId") { com.music.bitchord.data.browseSongs(browseId) }
    suspend fun moreSongs(token: String) = callWithRetry("moreSongs") { com.music.bitchord.data.moreSongs(token) }
    suspend fun allSongs(browseId: String) = callWithRetry("allSongs $browseId") { com.music.bitchord.data.allSongs(browseId) }
    suspend fun artistPage(browseId: String) = callWithRetry("artist $browseId") { com.music.bitchord.data.artistPage(browseId) }
    suspend fun playlistOwned(browseId: String) = callWithRetry("playlistOwned") { com.music.bitchord.data.playlistOwned(browseId) }

    suspend fun moodAndGenres() = callWithRetry("moodAndGenres") { com.music.bitchord.data.moodAndGenres() }
    suspend fun moodGenreShelves(browseId: String, params: String) =
        callWithRetry("moodGenreShelves") { com.music.bitchord.data.moodGenreShelves(browseId, params) }

    /** The artwork of a mood / genre tile: that of the first card on its page. */
    suspend fun moodGenreArtwork(browseId: String, params: String) = callWithRetry("moodGenreArtwork") {
        // Loads every shelf of the page only to read one image: the first card in document order
        // that has artwork. The result is null when no card has any.
        com.music.bitchord.data.moodGenreShelves(browseId, params)
            .firstNotNullOfOrNull { shelf -> shelf.items.firstNotNullOfOrNull { it.moodGenreArtwork } }
    }

    suspend fun radio(videoId: String) = callWithRetry("radio") { com.music.bitchord.data.radio(videoId) }
    /**
     * The same videoId goes to the parser so it picks this track's like button and queue entry out
     * of the response.
     */
    suspend fun songMenu(videoId: String) = callWithRetry("songMenu") { InnertubeParser.parseSongMenu(Innertube.next(videoId), videoId) }

    suspend fun rate(videoId: String, status: LikeStatus) = callWithRetry("rate") { com.music.bitchord.data.rate(videoId, status) }
    suspend fun setSaved(playlistId: String, saved: Boolean) = callWithRetry("setSaved") { com.music.bitchord.data.setSaved(playlistId, saved) }
    suspend fun setLibraryStatus(token: String) = callWithRetry("setLibraryStatus") { com.music.bitchord.data.setLibraryStatus(token) }
    suspend fun createPlaylist(title: String, privacy: PlaylistPrivacy, videoIds: List<String>) =
        callWithRetry("createPlaylist") { createPlaylistCall(title, privacy, videoIds) }
    suspend fun deletePlaylist(playlistId: String) = callWithRetry("deletePlaylist") { deletePlaylistCall(playlistId) }
    suspend fun renamePlaylist(playlistId: String, title: String) =
        callWithRetry("renamePlaylist") { com.music.bitchord.data.renamePlaylist(playlistId, title) }
    suspend fun addToPlaylist(playlistId: String, videoIds: List<String>) =
        callWithRetry("addToPlaylist") { com.music.bitchord.data.addToPlaylist(playlistId, videoIds) }
    suspend fun removeFromPlaylist(playlistId: String, entries: List<Pair<String, String>>) =
        callWithRetry("removeFromPlaylist") { com.music.bitchord.data.removeFromPlaylist(playlistId, entries) }

    suspend fun account() = callWithRetry("account") { com.music.bitchord.data.account() }
    suspend fun accountChannels() = callWithRetry("accountChannels") { com.music.bitchord.data.accountChannels() }

    /** The official audio version of a music video [song]: the song search's row with its title. */
    suspend fun resolveAudio(song: Song): Song? =
        com.music.bitchord.data.searchPage("${song.title} ${song.artist}", SearchFilter.SONGS).rows
            .mapNotNull { (it as? SearchResult.Track)?.song }
            .firstOrNull { !it.isVideo && it.title.equals(song.title, ignoreCase = true) }

    /** One search row's identity: a track by its video id, a browse row by its browse id. */
    fun identityKey(row: SearchResult): String = when (row) {
        is SearchResult.TopTrack -> "video:" + row.song.videoId
        is SearchResult.Track -> "video:" + row.song.videoId
        is SearchResult.Browse -> "browse:" + row.item.browseId
    }

    /**
     * Works for first pages and continuation pages alike; the parser takes continuation rows from
     * outside any shelf.
     */
    fun pageOf(raw: JsonObject): SongPage = InnertubeParser.parseSongPage(raw)

    /**
     * One browse request read as shelves; continuations are not followed.
     */
    suspend fun shelvesOf(browseId: String): List<HomeShelf> = InnertubeParser.parseHome(Innertube.browse(browseId))

    /** Every song of [browseId], following its continuations. */
    suspend fun songsPaged(browseId: String): List<Song> {
        // Ends only when a page carries no continuation, with one request per page. The songs stay
        // in page order, and duplicates across pages are kept.
        var page = pageOf(Innertube.browse(browseId))
        val songs = page.songs.toMutableList()
        while (true) {
            val token = page.continuation ?: return songs
            page = pageOf(Innertube.browseContinuation(token))
            songs += page.songs
        }
    }

    /** Every card of a library feed, following its continuations. */
    suspend fun libraryItemsPaged(browseId: String): List<ShelfItem> {
        // Unlike songsPaged, the token is read from the raw JSON of each page and not from a
        // parsed page.
        var json = Innertube.browse(browseId)
        val items = InnertubeParser.parseLibraryItems(json).toMutableList()
        while (true) {
            val token = InnertubeParser.continuationToken(json) ?: return items
            json = Innertube.browseContinuation(token)
            items += InnertubeParser.parseLibraryItems(json)
        }
    }

    /** Songs the listener added to the library. */
    suspend fun addedSongs(): List<Song> = addedSongsOrEmpty()

    /** The signed-in listener's history, newest first. */
    suspend fun fetchHistory(): List<Song> = pageOf(Innertube.browse("FEmusic_history")).songs

    /** The history as a home shelf, each song once. */
    suspend fun recentlyPlayed(): HomeShelf? = HomeShelf(
        "Recently played",
        fetchHistory().distinctBy { it.videoId }.map { ShelfItem(it.title, it.artist, it.thumbnailUrl, null, null, it.videoId) },
    ).takeIf { !it.items.isNullOrEmpty() }
}
