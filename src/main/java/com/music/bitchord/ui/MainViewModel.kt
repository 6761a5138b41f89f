package com.music.bitchord.ui

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.music.bitchord.R
import com.music.bitchord.data.LikeState
import com.music.bitchord.data.LocalMediaRepository
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.lyrics.LyricLine
import com.music.bitchord.data.lyrics.LyricsSource
import com.music.bitchord.data.model.Account
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.DetailPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.SongMenu
import com.music.bitchord.data.model.UiState
import com.music.bitchord.data.model.UserPlaylist
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.download.Downloads
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicLong

/**
 * The app's one view model: the home, explore, library, history and search feeds, the detail-page
 * stack, the listener's playlists, lyrics, the song menu and the signed-in accounts. The work itself
 * lives in the extension functions of this package; this class holds their state, starts them and
 * exposes read-only flows to the screens.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /** The feeds a pull-to-refresh can reload. */
    enum class Feed { HOME, EXPLORE, LIBRARY }

    /** One search to settle; only the newest [requestId] may publish. */
    data class SearchRequest(val query: String, val filter: SearchFilter, val requestId: Long)

    /** The search whose results are shown: its cache [key] and the token of its next page. */
    data class SearchSession(val key: String, val requestId: Long, val filter: SearchFilter, val continuation: String?)

    /** Rows already fetched for one query and filter, and the token of their next page. */
    data class SearchCacheEntry(val rows: List<SearchResult>, val continuation: String?)

    /**
     * Built before the flows below, which read its sessions.
     */
    internal val authStore = AuthStore(application)

    // Home
    internal val _home = MutableStateFlow<UiState<List<HomeShelf>>>(UiState.Loading)
    val home: StateFlow<UiState<List<HomeShelf>>> = _home.asStateFlow()
    internal val _homeLoadingMore = MutableStateFlow(false)
    /**
     * Shelf requests still open in the current home load; set in [refreshHome], counted down in
     * [homeShelfRequestSettled].
     */
    private val homeShelfRequests = MutableStateFlow(0)
    private val homeLoadingMoreOf = MainViewModelHomeLoadingMore()

    /** True while a next page or any shelf request of the home feed is in flight. */
    val homeLoadingMore: StateFlow<Boolean> = combine(_homeLoadingMore, homeShelfRequests) { more, requests ->
        homeLoadingMoreOf(more, requests)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    internal val _homeRecentlyPlayedLoading = MutableStateFlow(false)
    val homeRecentlyPlayedLoading: StateFlow<Boolean> = _homeRecentlyPlayedLoading.asStateFlow()
    /**
     * Forces [loadHome] to reload for the same listener.
     */
    internal var homeStale = false
    internal var homeContinuation: String? = null
    /**
     * Lowercased titles shown in the current home load, so later pages and supplements add no
     * second shelf of a title.
     */
    internal val homeSeenTitles = mutableSetOf<String>()
    /**
     * Raised by each [refreshHome]; work of an older generation fails [isCurrentHomeLoad].
     */
    private var homeGeneration = 0L
    /**
     * The generation whose shelves are on screen; a new generation's first publish replaces them
     * instead of appending.
     */
    private var homeShownGeneration = 0L
    /**
     * The listener key the home feed was last loaded for.
     */
    private var homeIdentity: String? = null

    // Explore
    internal val _explore = MutableStateFlow<UiState<List<MoodGenreSection>>>(UiState.Loading)
    val explore: StateFlow<UiState<List<MoodGenreSection>>> = _explore.asStateFlow()
    private var exploreJob: Job? = null
    private val _moodGenre = MutableStateFlow<MoodGenre?>(null)
    val moodGenre: StateFlow<MoodGenre?> = _moodGenre.asStateFlow()
    private val _moodGenreShelves = MutableStateFlow<UiState<List<HomeShelf>>>(UiState.Loading)
    val moodGenreShelves: StateFlow<UiState<List<HomeShelf>>> = _moodGenreShelves.asStateFlow()

    // Library, playlists and history
    internal val _library = MutableStateFlow<UiState<LibraryPage>>(UiState.Loading)
    val library: StateFlow<UiState<LibraryPage>> = _library.asStateFlow()
    internal var libraryStale = false
    private var libraryJob: Job? = null
    internal val _playlists = MutableStateFlow<List<UserPlaylist>>(emptyList())
    val playlists: StateFlow<List<UserPlaylist>> = _playlists.asStateFlow()
    internal val _playlistsLoading = MutableStateFlow(false)
    val playlistsLoading: StateFlow<Boolean> = _playlistsLoading.asStateFlow()
    private val _ownedPlaylists = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    /** Whether each playlist (by browse id) is the listener's own, where known. */
    val ownedPlaylists: StateFlow<Map<String, Boolean>> = _ownedPlaylists.asStateFlow()
    /**
     * Browse ids being checked; add() fails for one already in flight, so each is asked once at a
     * time.
     */
    internal val ownershipInFlight = mutableSetOf<String>()
    internal val _history = MutableStateFlow<UiState<List<Song>>>(UiState.Loading)
    val history: StateFlow<UiState<List<Song>>> = _history.asStateFlow()
    internal val _refreshing = MutableStateFlow<Set<Feed>>(emptySet())
    val refreshing: StateFlow<Set<Feed>> = _refreshing.asStateFlow()
    private val likeStatusesOf = MainViewModelLikeStatuses()

    /** Every known like status: liked library songs, overridden by the ones set on this device. */
    val likeStatuses: StateFlow<Map<String, LikeStatus>> = combine(_library, LikeState.overrides) { library, local ->
        likeStatusesOf(library, local)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Search
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val _submittedQuery = MutableStateFlow("")

    /** The query whose results are shown. */
    val submittedQuery: StateFlow<String> = _submittedQuery.asStateFlow()
    private val _filter = MutableStateFlow(SearchFilter.ALL)
    val filter: StateFlow<SearchFilter> = _filter.asStateFlow()
    internal val _results = MutableStateFlow<UiState<List<SearchResult>>>(UiState.Success(emptyList()))
    val results: StateFlow<UiState<List<SearchResult>>> = _results.asStateFlow()
    internal val _searchLoadingMore = MutableStateFlow(false)
    val searchLoadingMore: StateFlow<Boolean> = _searchLoadingMore.asStateFlow()
    internal val _suggestions = MutableStateFlow<List<String>>(emptyList())
    val suggestions: StateFlow<List<String>> = _suggestions.asStateFlow()
    val recentSearches: StateFlow<List<String>> = AppSettings.recentSearches
    internal var searchSession: SearchSession? = null
    /**
     * Cache key to rows; cleared on an account switch, since results depend on the listener.
     */
    internal val searchCache = mutableMapOf<String, SearchCacheEntry>()
    /**
     * Raised per search; only the newest id may publish results.
     */
    internal val newestRequestId = AtomicLong(0)
    private var searchRequest: SearchRequest? = null
    private var suggestJob: Job? = null

    // Detail pages
    internal val _detailStack = MutableStateFlow<List<DetailPage>>(emptyList())
    val detailStack: StateFlow<List<DetailPage>> = _detailStack.asStateFlow()
    private val _storagePermission = MutableStateFlow(LocalMediaRepository.hasStoragePermission(application))
    /** Whether the device's audio files may be read. */
    val storagePermission: StateFlow<Boolean> = _storagePermission.asStateFlow()

    // Lyrics and the song menu
    internal val _lyrics = MutableStateFlow<List<LyricLine>?>(null)
    val lyrics: StateFlow<List<LyricLine>?> = _lyrics.asStateFlow()
    internal val _lyricsSource = MutableStateFlow<LyricsSource?>(null)
    val lyricsSource: StateFlow<LyricsSource?> = _lyricsSource.asStateFlow()
    internal val _lyricsChecked = MutableStateFlow(false)
    val lyricsChecked: StateFlow<Boolean> = _lyricsChecked.asStateFlow()

    /** The video id whose lyrics are loaded or loading. */
    internal var lyricsFor: String? = null
    private var lyricsJob: Job? = null
    internal val _songMenu = MutableStateFlow<SongMenu?>(null)
    val songMenu: StateFlow<SongMenu?> = _songMenu.asStateFlow()

    // Accounts
    internal val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account.asStateFlow()
    internal val _googleAccounts = MutableStateFlow(authStore.sessions)
    val googleAccounts: StateFlow<List<AuthStore.Session>> = _googleAccounts.asStateFlow()
    internal val _activeAccountId = MutableStateFlow<String?>(null)
    val activeAccountId: StateFlow<String?> = _activeAccountId.asStateFlow()
    internal val _activeProfileId = MutableStateFlow<String?>(null)
    val activeProfileId: StateFlow<String?> = _activeProfileId.asStateFlow()

    /** The profile the listener picked; null while the account's default channel is used. */
    internal val _selectedChannelKey = MutableStateFlow<String?>(null)
    internal val _selectedChannelName = MutableStateFlow<String?>(null)
    val selectedChannelName: StateFlow<String?> = _selectedChannelName.asStateFlow()
    private val _signIn = MutableStateFlow<UiState<String>?>(null)

    /** The last sign-in: null before any, then Loading, Success(account name) or Error. */
    val signInState: StateFlow<UiState<String>?> = _signIn.asStateFlow()

    init {
        // The saved session is applied before anything loads, so the first requests carry its
        // cookie.
        applySession(authStore.selected)
        viewModelScope.launch { LikeState.overrides.map { it.size }.collect(HomeStaleCollector(this@MainViewModel)) }
        // A StateFlow gives its current value first, so this also runs once at start.
        viewModelScope.launch { _storagePermission.collect(LocalDetailReloader(this@MainViewModel)) }
        if (authStore.selected != null) loadAccount()
    }

    // ---- Shared helpers of the extension functions ----

    /** Who the feeds are loaded for: the account and the profile picked for it. */
    fun listenerKey(): String = "${_activeAccountId.value.orEmpty()}/${_selectedChannelKey.value.orEmpty()}"

    internal fun text(@StringRes id: Int): String = getApplication<Application>().getString(id)

    /** A message for the listener about [error]. */
    internal fun friendly(error: Throwable): String = when (error) {
        is UnknownHostException, is ConnectException, is SocketTimeoutException -> text(R.string.no_internet_connection)
        else -> error.message?.takeIf { it.isNotBlank() } ?: text(R.string.something_went_wrong)
    }

    // ---- Home ----

    fun loadHome() {
        val identity = listenerKey()
        // Nothing to do when already loaded for this listener and neither stale nor failed.
        if (homeIdentity == identity && !homeStale && _home.value !is UiState.Error) return
        // A stale reload for the same listener keeps the shown feed until new shelves arrive.
        if (homeIdentity != identity || _home.value is UiState.Error) _home.value = UiState.Loading
        homeIdentity = identity
        viewModelScope.launch { refreshHome(identity) }
    }

    fun loadMoreHome() {
        val token = homeContinuation ?: return
        // Not while the first page or any shelf request is still loading.
        if (homeLoadingMoreOf(_homeLoadingMore.value, homeShelfRequests.value)) return
        _homeLoadingMore.value = true
        // Taken now, so a page arriving after an account switch can be dropped.
        val identity = listenerKey()
        viewModelScope.launch { loadMoreHome(token, identity) }
    }

    /**
     * Both must match: the listener, and the latest [refreshHome].
     */
    internal fun isCurrentHomeLoad(identity: String, generation: Long): Boolean =
        identity == listenerKey() && generation == homeGeneration

    /**
     * Loads the home feed anew for [identity]: the feed, its supplement shelves and (signed in) the
     * recently played shelf, returning once all of them are settled. The shown feed stays until
     * the new one's first shelves arrive.
     */
    internal suspend fun refreshHome(identity: String) {
        // A listener switched away from is not loaded, and the generation stays as it is.
        if (identity != listenerKey()) return
        val generation = ++homeGeneration
        homeStale = false
        homeContinuation = null
        homeSeenTitles.clear()
        // The main feed request plus one per supplement; the recently played shelf is not counted.
        homeShelfRequests.value = 1 + HOME_SUPPLEMENTS.size
        val signedIn = Innertube.cookie != null
        _homeRecentlyPlayedLoading.value = signedIn
        // Returns only once every launched request has finished.
        coroutineScope {
            launch { MainViewModelLoadHomeRequest(identity, generation, this@MainViewModel)() }
            HOME_SUPPLEMENTS.forEach { launch { loadHomeSupplement(it, identity, generation) } }
            if (signedIn) launch { loadHomeRecentlyPlayed(identity, generation) }
        }
    }

    /**
     * Shows [shelves] on the home feed: the first shelves of a load replace the feed shown before,
     * later ones are appended unless a shelf of the same title is shown; with [replace] they take
     * the place of same-titled shelves, at the top.
     */
    internal fun publishHomeShelves(shelves: List<HomeShelf>, replace: Boolean = false) {
        // Starts from nothing when the shown shelves belong to an earlier generation.
        val shown = if (homeShownGeneration == homeGeneration) (_home.value as? UiState.Success)?.data.orEmpty() else emptyList()
        homeShownGeneration = homeGeneration
        val merged = if (replace) {
            val titles = shelves.map { it.title.lowercase() }.toSet()
            homeSeenTitles += titles
            shelves + shown.filterNot { it.title.lowercase() in titles }
        } else {
            // add() is false for a title already seen, so the shelf is dropped and new titles are
            // recorded in the same step.
            shown + shelves.filter { homeSeenTitles.add(it.title.lowercase()) }
        }
        // An empty merge leaves Loading in place, for [homeShelfRequestSettled] to turn into an
        // error.
        if (merged.isNotEmpty()) _home.value = UiState.Success(merged)
    }

    /** One shelf request of the current load is done; when none is left and nothing was shown, says so. */
    internal fun homeShelfRequestSettled(identity: String, generation: Long) {
        if (!isCurrentHomeLoad(identity, generation)) return
        // Floored at 0, so an extra settle cannot go negative.
        homeShelfRequests.value = (homeShelfRequests.value - 1).coerceAtLeast(0)
        if (homeShelfRequests.value == 0 && _home.value is UiState.Loading) {
            _home.value = UiState.Error(text(R.string.nothing_to_explore))
        }
    }

    // ---- Explore ----

    fun loadExplore() {
        // Loaded once; a fetch already running is not started again.
        if (_explore.value is UiState.Success || exploreJob?.isActive == true) return
        _explore.value = UiState.Loading
        exploreJob = viewModelScope.launch { fetchExplore() }
    }

    /** Fetches the moods and genres, then fills in their artwork in the background. */
    internal suspend fun fetchExplore() {
        YtMusicRepository.moodAndGenres().fold(
            onSuccess = { sections ->
                _explore.value = if (sections.isEmpty()) UiState.Error(text(R.string.nothing_to_explore)) else UiState.Success(sections)
                viewModelScope.launch { loadMoodGenreArtwork(sections) }
            },
            onFailure = { if (_explore.value !is UiState.Success) _explore.value = UiState.Error(friendly(it)) },
        )
    }

    fun openMoodGenre(genre: MoodGenre) {
        _moodGenre.value = genre
        _moodGenreShelves.value = UiState.Loading
        viewModelScope.launch {
            val state = YtMusicRepository.moodGenreShelves(genre.browseId, genre.params).fold(
                onSuccess = { if (it.isEmpty()) UiState.Error(text(R.string.no_tracks_here)) else UiState.Success(it) },
                onFailure = { UiState.Error(friendly(it)) },
            )
            // Dropped when another genre was opened or the page closed meanwhile.
            if (_moodGenre.value == genre) _moodGenreShelves.value = state
        }
    }

    fun closeMoodGenre() {
        _moodGenre.value = null
    }

    // ---- Library, playlists, history ----

    fun loadLibrary() {
        // Signed out: the page shows the sign-in message and no request is made.
        if (Innertube.cookie == null) {
            _library.value = UiState.Error(text(R.string.library_sign_in_description))
            return
        }
        // Skipped while a fetch runs, or when a loaded page is not stale.
        if (libraryJob?.isActive == true || (_library.value is UiState.Success && !libraryStale)) return
        val identity = listenerKey()
        // The playlists are reloaded together with the library page.
        loadPlaylists()
        libraryJob = viewModelScope.launch { fetchLibrary(identity) }
    }

    /** Fetches the library page for [identity]; a failure keeps a page already shown. */
    internal suspend fun fetchLibrary(identity: String) {
        // Cleared before the fetch and set again on failure, so the next [loadLibrary] retries.
        libraryStale = false
        val result = YtMusicRepository.library()
        // A result for a listener switched away from is dropped.
        if (identity != listenerKey()) return
        result.onSuccess { _library.value = UiState.Success(it) }
            .onFailure {
                libraryStale = true
                if (_library.value !is UiState.Success) _library.value = UiState.Error(friendly(it))
            }
    }

    fun loadPlaylists() {
        if (_playlistsLoading.value) return
        _playlistsLoading.value = true
        val identity = listenerKey()
        viewModelScope.launch { loadPlaylists(identity) }
    }

    fun loadHistory() {
        if (Innertube.cookie == null) {
            _history.value = UiState.Error(text(R.string.history_sign_in_required))
            return
        }
        // A history already shown stays while it reloads.
        if (_history.value !is UiState.Success) _history.value = UiState.Loading
        val identity = listenerKey()
        viewModelScope.launch { MainViewModelLoadHistory(identity, this@MainViewModel)() }
    }

    /** Reloads [feed], keeping it in [refreshing] until the fetch returns. */
    fun refresh(feed: Feed) {
        // One refresh per feed at a time.
        if (feed in _refreshing.value) return
        _refreshing.value = _refreshing.value + feed
        val identity = listenerKey()
        viewModelScope.launch { refreshFeed(feed, identity) }
    }

    private fun editLibrary(edit: (LibraryPage) -> LibraryPage) {
        // Does nothing unless the library page is shown.
        val page = (_library.value as? UiState.Success)?.data ?: return
        _library.value = UiState.Success(edit(page))
    }

    /** Edits the Library page's playlists shelf, adding the shelf when it was empty. */
    internal fun editPlaylistShelf(edit: (List<ShelfItem>) -> List<ShelfItem>) {
        // Throws when LIBRARY_FEEDS has no entry for [PLAYLISTS_FEED].
        val title = YtMusicRepository.LIBRARY_FEEDS.first { it.second == PLAYLISTS_FEED }.first
        editLibrary { page ->
            val shelf = page.shelves.firstOrNull { it.title == title }
            val items = edit(shelf?.items.orEmpty())
            val shelves = when {
                // Matched by identity, so only that shelf object is replaced.
                shelf != null -> page.shelves.map { if (it === shelf) it.copy(items = items) else it }
                items.isNotEmpty() -> page.shelves + HomeShelf(title, items)
                else -> page.shelves
            }
            // Shelves left empty by the edit are dropped.
            page.copy(shelves = shelves.filter { it.items.isNotEmpty() })
        }
    }

    internal fun setPlaylistOwned(browseId: String, owned: Boolean) {
        _ownedPlaylists.value = _ownedPlaylists.value + (browseId to owned)
    }

    /** Asks once whether the playlist [browseId] is the listener's own. */
    fun checkPlaylistOwnership(browseId: String) {
        // Skips known answers and requests already in flight.
        if (browseId in _ownedPlaylists.value || !ownershipInFlight.add(browseId)) return
        viewModelScope.launch { resolvePlaylistOwnership(browseId) }
    }

    internal fun dropFromLikedLists(videoId: String) {
        editLibrary { it.copy(likedSongs = it.likedSongs.filterNot { song -> song.videoId == videoId }) }
        _detailStack.value = _detailStack.value.map { page ->
            val songs = (page.songs as? UiState.Success)?.data
            if (page.browseId == LIKED_PLAYLIST && songs != null) {
                page.copy(songs = UiState.Success(songs.filterNot { it.videoId == videoId }))
            } else {
                page
            }
        }
    }

    internal fun forgetFromLibrary(videoId: String) {
        editLibrary { it.copy(added = it.added.filterNot { song -> song.videoId == videoId }) }
    }

    /** Appends [song] (as the entry [setVideoId]) to every loaded page of the playlist [browseId]. */
    internal fun appendToOpenPlaylist(browseId: String, song: Song, setVideoId: String?) {
        _detailStack.value = _detailStack.value.map { page ->
            val songs = (page.songs as? UiState.Success)?.data
            if (page.browseId == browseId && songs != null) {
                page.copy(songs = UiState.Success(songs + song.copy(setVideoId = setVideoId)))
            } else {
                page
            }
        }
    }

    internal fun setPlaylistTitle(playlist: UserPlaylist, name: String) {
        _playlists.value = _playlists.value.map { if (it.playlistId == playlist.playlistId) it.copy(title = name) else it }
        editPlaylistShelf { items -> items.map { if (it.browseId == playlist.browseId) it.copy(title = name) else it } }
        _detailStack.value = _detailStack.value.map { if (it.browseId == playlist.browseId) it.copy(title = name) else it }
    }

    internal fun setSavedOnPage(browseId: String, saved: Boolean) {
        _detailStack.value = _detailStack.value.map { page ->
            if (page.browseId == browseId) page.copy(library = page.library?.copy(saved = saved)) else page
        }
    }

    fun rate(videoId: String, status: LikeStatus) {
        // The status before the change, handed on with the new one.
        val previous = likeStatuses.value[videoId] ?: LikeStatus.INDIFFERENT
        // Set locally before the request, so the new status shows at once.
        LikeState.set(videoId, status)
        viewModelScope.launch { setLike(videoId, status, previous) }
    }

    /** Saves the album or playlist of the open page [browseId] to the library, or removes it. */
    fun toggleSaved(browseId: String) {
        // The topmost page with that id; nothing happens when it carries no library info.
        val current = _detailStack.value.lastOrNull { it.browseId == browseId }?.library ?: return
        // The page flips before the request is sent.
        setSavedOnPage(browseId, !current.saved)
        viewModelScope.launch { applyLibraryToggle(current, !current.saved, browseId) }
    }

    fun newPlaylist(name: String, privacy: PlaylistPrivacy, initialSong: Song?) {
        viewModelScope.launch { createPlaylist(name, privacy, initialSong) }
    }

    fun removePlaylist(playlist: UserPlaylist) {
        viewModelScope.launch { deletePlaylist(playlist) }
    }

    fun renameUserPlaylist(playlist: UserPlaylist, name: String) {
        viewModelScope.launch { renamePlaylist(playlist, name) }
    }

    fun addSongToPlaylist(playlist: UserPlaylist, song: Song) {
        viewModelScope.launch { addToPlaylist(playlist, song) }
    }

    /** Adds a suggestion of the open playlist page [browseId] to that playlist. */
    fun addSuggested(browseId: String, song: Song) {
        // The playlist id is the browse id without its "VL" prefix.
        viewModelScope.launch { addSuggestedSong(browseId.removePrefix("VL"), song, browseId) }
    }

    /** Removes [song] (by its playlist entry id) from the playlist page [browseId]. */
    fun removeFromPlaylist(browseId: String, song: Song) {
        // A song without a playlist entry id cannot be removed.
        val setVideoId = song.setVideoId ?: return
        viewModelScope.launch { removeFromPlaylist(browseId.removePrefix("VL"), setVideoId, song, browseId) }
    }

    // ---- Detail pages ----

    /** Pushes the page [browseId] on the detail stack and loads it; [type] is guessed from the id when null. */
    fun openPage(browseId: String, title: String, subtitle: String, thumbnailUrl: String?, type: BrowseType? = null) {
        // Ids starting with "UC" open an artist, "MPRE" or "OLAK5uy" an album, anything else a
        // playlist.
        val resolved = type ?: when {
            browseId.startsWith("UC") -> BrowseType.ARTIST
            browseId.startsWith("MPRE") || browseId.startsWith("OLAK5uy") -> BrowseType.ALBUM
            else -> BrowseType.PLAYLIST
        }
        // Pushed before loading, so the page shows while its content loads.
        _detailStack.value = _detailStack.value + DetailPage(browseId, resolved, title, subtitle, thumbnailUrl)
        viewModelScope.launch { openDetail(browseId, resolved, thumbnailUrl, title, subtitle) }
    }

    fun popDetail() {
        _detailStack.value = _detailStack.value.dropLast(1)
    }

    /** Follows a detail page's continuation in the background. */
    internal fun fillIn(browseId: String, continuation: String, artworkFallback: String?) {
        viewModelScope.launch { MainViewModelFillInAction(continuation, browseId, artworkFallback, this@MainViewModel)() }
    }

    /** [songs] with [fallback] as the artwork of those that have none. */
    internal fun withArtwork(songs: List<Song>, fallback: String?): List<Song> =
        if (fallback == null) songs else songs.map { if (it.thumbnailUrl == null) it.copy(thumbnailUrl = fallback) else it }

    /** The songs of the downloaded playlist [browseId]. */
    internal suspend fun downloadedPlaylist(browseId: String): List<Song> =
        Downloads.downloadedCollections(getApplication()).firstOrNull { it.browseId == browseId }?.songs.orEmpty()

    /** Loads the open page [browseId] again, e.g. once the storage permission is granted. */
    internal fun reloadLocalDetail(browseId: String) {
        val page = _detailStack.value.lastOrNull { it.browseId == browseId } ?: return
        // Every page with this id is reset, not only the topmost.
        _detailStack.value = _detailStack.value.map { if (it.browseId == browseId) it.copy(songs = UiState.Loading) else it }
        viewModelScope.launch { openDetail(browseId, page.type, page.thumbnailUrl, page.title, page.subtitle) }
    }

    fun onStoragePermissionResult(granted: Boolean) {
        _storagePermission.value = granted
    }

    // ---- Search ----

    fun onQueryChange(query: String) {
        _query.value = query
        suggestJob?.cancel()
        if (query.isBlank()) {
            _suggestions.value = emptyList()
            return
        }
        // The typed text is the first suggestion at once, until the fetched ones replace it.
        _suggestions.value = listOf(query)
        suggestJob = viewModelScope.launch {
            // A 250 ms pause; typing again cancels this job before it fetches.
            delay(SUGGEST_DELAY_MS)
            applySuggestions(query)
        }
    }

    fun submitSearch() = searchFor(_query.value)

    /** Searches for [query] with the current filter and keeps it in the recent searches. */
    fun searchFor(query: String) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return
        suggestJob?.cancel()
        _query.value = trimmed
        _submittedQuery.value = trimmed
        _suggestions.value = emptyList()
        // Moves the query to the front, dropping case-insensitive duplicates, and keeps at most
        // 20.
        AppSettings.setRecentSearches((listOf(trimmed) + AppSettings.recentSearches.value.filterNot { it.equals(trimmed, ignoreCase = true) }).take(MAX_RECENT_SEARCHES))
        startSearch(trimmed, _filter.value)
    }

    fun onFilterChange(filter: SearchFilter) {
        _filter.value = filter
        // A filter change reruns only a search already submitted.
        if (_submittedQuery.value.isNotEmpty()) startSearch(_submittedQuery.value, filter)
    }

    fun loadMoreSearchResults() {
        val session = searchSession ?: return
        val token = session.continuation ?: return
        if (_searchLoadingMore.value) return
        _searchLoadingMore.value = true
        viewModelScope.launch { loadMoreSearchResults(token, session) }
    }

    fun removeSearch(query: String) {
        // An exact, case-sensitive match.
        AppSettings.setRecentSearches(AppSettings.recentSearches.value.filterNot { it == query })
    }

    fun clearSearchHistory() {
        AppSettings.setRecentSearches(emptyList())
    }

    private fun startSearch(query: String, filter: SearchFilter) {
        // The new id makes every older request stale.
        val request = SearchRequest(query, filter, newestRequestId.incrementAndGet())
        searchRequest = request
        // No further pages until the new request publishes its session.
        searchSession = null
        _searchLoadingMore.value = false
        viewModelScope.launch { runSearchRequest(request) }
    }

    /**
     * " Daft Punk" with ALL gives "ALL:daft punk".
     */
    internal fun cacheKey(query: String, filter: SearchFilter): String = "${filter.name}:${query.trim().lowercase()}"

    /**
     * Rows to show while [query] is fetched: those of the longest cached query that [query] starts
     * with (same filter) whose text contains [query]; null when there are none.
     */
    internal fun prefixMatch(query: String, filter: SearchFilter): List<SearchResult>? {
        val wanted = query.trim().lowercase()
        // Prefixes from longest to shortest, the full query excluded: "abcd" tries "abc", "ab",
        // "a".
        val entry = (wanted.length - 1 downTo 1).firstNotNullOfOrNull { searchCache[cacheKey(wanted.substring(0, it), filter)] }
            ?: return null
        // No matching rows gives null rather than an empty list.
        return entry.rows.filter { textOf(it).lowercase().contains(wanted) }.ifEmpty { null }
    }

    private fun textOf(result: SearchResult): String = when (result) {
        is SearchResult.TopTrack -> "${result.song.title} ${result.song.artist}"
        is SearchResult.Track -> "${result.song.title} ${result.song.artist}"
        is SearchResult.Browse -> "${result.item.title} ${result.item.subtitle}"
    }

    internal fun searchResultKey(result: SearchResult): String = YtMusicRepository.identityKey(result)

    /**
     * The first page of the search [requestId] as shown: the other sources' tracks ranked around
     * YouTube's rows, cached under [key] and made the current session. A top result is warmed up
     * for playback.
     */
    internal suspend fun published(page: YtMusicRepository.SearchPage, key: String, requestId: Long): UiState<List<SearchResult>> {
        // A request that is no longer current returns what is shown.
        val request = searchRequest?.takeIf { it.requestId == requestId } ?: return _results.value
        val (before, after) = coroutineScope { sourceResults(request.filter, request.query) }
        // Checked again, as a newer search may have started while the sources were searched.
        if (requestId != newestRequestId.get()) return _results.value
        // Other sources' rows around YouTube's; of rows with the same identity key the first is
        // kept.
        val rows = (before + page.rows + after).distinctBy(::searchResultKey)
        if (rows.isEmpty()) return UiState.Error(text(R.string.no_results))
        searchCache[key] = SearchCacheEntry(rows, page.continuation)
        searchSession = SearchSession(key, requestId, request.filter, page.continuation)
        (rows.first() as? SearchResult.TopTrack)?.let { top -> viewModelScope.launch { prefetchTopResult(top.song) } }
        return UiState.Success(rows)
    }

    // ---- Lyrics and the song menu ----

    /** Loads the lyrics of [song] unless they are loaded or loading already. */
    fun loadLyricsFor(song: Song, durationMs: Long) {
        // Repeated calls for the same song do nothing, even while loading.
        if (lyricsFor == song.videoId) return
        lyricsFor = song.videoId
        lyricsJob?.cancel()
        _lyrics.value = null
        _lyricsSource.value = null
        _lyricsChecked.value = false
        lyricsJob = viewModelScope.launch {
            loadLyrics(
                song.localUri, durationMs, song.videoId, song.title, song.artist, song.albumName,
                AppSettings.lyricsSources.value,
            )
        }
    }

    fun openSongMenu(videoId: String) {
        // Cleared first, so the previous song's menu is not shown while this one loads.
        _songMenu.value = null
        viewModelScope.launch { loadSongMenu(videoId) }
    }

    // ---- Accounts ----

    /** Signs in to the Google account [email] and makes it the one in use. */
    fun signIn(email: String) {
        _signIn.value = UiState.Loading
        viewModelScope.launch {
            runCatching {
                val cookie = AuthStore.signInCookie(email.trim())
                // Set before account() so that request carries the new cookie; pageId is cleared
                // for the default channel.
                Innertube.cookie = cookie
                Innertube.pageId = null
                val account = YtMusicRepository.account().getOrThrow()
                // The account id is the account's email, or the typed one when there is none.
                AuthStore.Session(account.email ?: email.trim(), account.name, account.email, cookie)
            }.onSuccess { session ->
                authStore.upsertSession(session, select = true)
                switchTo(authStore.selected)
                _signIn.value = UiState.Success(session.name)
            }.onFailure {
                // Puts back the session in use before the attempt.
                applySession(authStore.selected)
                _signIn.value = UiState.Error(friendly(it))
            }
        }
    }

    fun signOut(accountId: String) {
        // Read before removal, which can change the selected account.
        val wasActive = accountId == _activeAccountId.value
        authStore.removeSession(accountId)
        _googleAccounts.value = authStore.sessions
        if (wasActive) switchTo(authStore.selected)
    }

    fun switchAccount(accountId: String) {
        if (accountId == _activeAccountId.value) return
        authStore.select(accountId)
        switchTo(authStore.selected)
    }

    /** Acts as the profile [profileId] of the account in use. */
    fun selectProfile(profileId: String) {
        val session = authStore.selected ?: return
        // Profiles the session does not list are ignored.
        if (session.profiles.none { it.profileId == profileId }) return
        authStore.upsertSession(session.copy(selectedProfileId = profileId), select = true)
        switchTo(authStore.selected)
    }

    private fun applySession(session: AuthStore.Session?) {
        val profile = session?.profiles?.firstOrNull { it.profileId == session.selectedProfileId }
        Innertube.cookie = session?.cookie
        Innertube.pageId = profile?.pageId
        _activeAccountId.value = session?.accountId
        // Without a picked profile, the personal channel (pageId null) is shown as active.
        _activeProfileId.value = profile?.profileId ?: session?.profiles?.firstOrNull { it.pageId == null }?.profileId
        _selectedChannelKey.value = profile?.profileId
        _selectedChannelName.value = profile?.name
        _googleAccounts.value = authStore.sessions
    }

    /** Makes [session] the one in use and reloads what belongs to the listener. */
    private fun switchTo(session: AuthStore.Session?) {
        applySession(session)
        // Everything tied to the previous listener is cleared before the reloads below.
        LikeState.clear()
        _account.value = null
        _history.value = UiState.Loading
        _library.value = UiState.Loading
        _playlists.value = emptyList()
        // The stale flags make [loadLibrary] and [loadHome] fetch again even over loaded pages.
        libraryStale = true
        homeStale = true
        // Cached results belong to the previous listener.
        searchCache.clear()
        loadHome()
        loadLibrary()
        loadHistory()
        if (session != null) loadAccount()
    }

    private fun loadAccount() {
        val identity = listenerKey()
        // The account and its channels load side by side.
        viewModelScope.launch { MainViewModelLoadAccount(identity, this@MainViewModel)() }
        viewModelScope.launch { loadProfiles(identity) }
    }

    /** Stores the account's channels as the session's profiles. */
    private suspend fun loadProfiles(identity: String) {
        val channels = YtMusicRepository.accountChannels().getOrNull() ?: return
        val session = authStore.selected
        // Dropped when the listener changed while the channels were fetched.
        if (identity != listenerKey() || session == null) return
        val profiles = channels.map { channel ->
            val known = session.profiles.firstOrNull { it.pageId == channel.pageId }
            // A known profile, matched by pageId, keeps its id and its avatar when the channel has
            // none. A new one takes the pageId as id, or the account id for the personal channel.
            known?.copy(name = channel.name, avatarUrl = channel.thumbnailUrl ?: known.avatarUrl) ?: AuthStore.Profile(
                profileId = channel.pageId ?: session.accountId,
                name = channel.name,
                email = session.email.takeIf { channel.pageId == null },
                avatarUrl = channel.thumbnailUrl,
                pageId = channel.pageId,
            )
        }
        authStore.upsertSession(session.copy(profiles = profiles), select = false)
        _googleAccounts.value = authStore.sessions
        if (_activeProfileId.value == null) {
            // Only when nothing is active yet: the channel marked selected, or null when none is.
            _activeProfileId.value = channels.indexOfFirst { it.selected }.takeIf { it >= 0 }?.let { profiles[it].profileId }
        }
    }

    private companion object {
        /** Browse ids whose shelves are added below the home feed. */
        val HOME_SUPPLEMENTS = listOf("FEmusic_new_releases")
        const val PLAYLISTS_FEED = "FEmusic_liked_playlists"
        const val LIKED_PLAYLIST = "VLLM"
        const val SUGGEST_DELAY_MS = 250L
        const val MAX_RECENT_SEARCHES = 20
    }
}
