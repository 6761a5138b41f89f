/*
 * Loads a detail page's content and writes it into the detail stack entries that are still waiting
 * for it. openDetail answers three device-local ids itself: a downloaded-playlist record,
 * "local:downloads" and "local:all". Every other id is fetched from YtMusicRepository, as an
 * artist page or as a song page. Each path ends in finishDetail, which updates only the stack
 * entries for that browseId that are still Loading. When the fetched page has a continuation,
 * finishDetail then hands off to fillIn to page in the rest.
 */
package com.music.bitchord.ui

import android.app.Application
import com.music.bitchord.R
import com.music.bitchord.data.LocalMediaRepository
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.ArtistSection
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.LibraryState
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.SubscriptionState
import com.music.bitchord.data.model.UiState
import com.music.bitchord.download.Downloads

/** Loads a detail page's content (album, playlist, artist or local collection) into the detail stack. */
suspend fun MainViewModel.openDetail(
    browseId: String,
    resolved: BrowseType,
    thumbnailUrl: String?,
    title: String,
    subtitle: String,
) {
    // The device-local collections (downloaded playlists, downloads, local
    // files) live in app storage, not YouTube Music — answer them here, before
    // paging should ever reach the network.
    if (Downloads.recordIdOf(browseId) != null) {
        val local = downloadedPlaylist(browseId)
        // An empty downloaded playlist is shown as an error message rather than as an empty
        // success list, and the same holds for the other two local collections.
        val songs = if (local.isEmpty()) {
            UiState.Error(text(R.string.downloaded_playlist_empty))
        } else {
            UiState.Success(local)
        }
        finishDetail(
            browseId, thumbnailUrl, songs, continuation = null,
            suggested = emptyList(), library = null, description = null,
            subscriberCount = null, monthlyListeners = null, subscription = null,
            sections = emptyList(), thumbnailFromPage = null,
            titleFromPage = null, subtitleFromPage = null,
        )
        return
    }
    if (browseId == "local:downloads") {
        val app = getApplication<Application>()
        val songs = Downloads.getDownloadedSongs(app)
        val state = if (songs.isEmpty()) UiState.Error("No downloaded tracks") else UiState.Success(songs)
        finishDetail(
            browseId, thumbnailUrl, state, continuation = null,
            suggested = emptyList(), library = null, description = null,
            subscriberCount = null, monthlyListeners = null, subscription = null,
            sections = emptyList(), thumbnailFromPage = null,
            titleFromPage = null, subtitleFromPage = null,
        )
        return
    }
    if (browseId == "local:all") {
        val app = getApplication<Application>()
        // Without read permission the error is published and the storage scan is never attempted.
        if (!LocalMediaRepository.hasStoragePermission(app)) {
            finishDetail(
                browseId, thumbnailUrl, UiState.Error(text(R.string.storage_required_read)),
                continuation = null, suggested = emptyList(), library = null,
                description = null, subscriberCount = null, monthlyListeners = null,
                subscription = null, sections = emptyList(), thumbnailFromPage = null,
                titleFromPage = null, subtitleFromPage = null,
            )
            return
        }
        val local = LocalMediaRepository.getLocalMusic(app)
        val state = if (local.isEmpty()) UiState.Error(text(R.string.no_local_audio_found)) else UiState.Success(local)
        finishDetail(
            browseId, thumbnailUrl, state, continuation = null,
            suggested = emptyList(), library = null, description = null,
            subscriberCount = null, monthlyListeners = null, subscription = null,
            sections = emptyList(), thumbnailFromPage = null,
            titleFromPage = null, subtitleFromPage = null,
        )
        return
    }

    // These are assigned inside the fold lambdas below, before finishDetail runs. On a fetch
    // failure they stay null or empty, so finishDetail keeps the entry's existing title, subtitle
    // and thumbnail.
    var continuation: String? = null
    var suggested: List<Song> = emptyList()
    var library: LibraryState? = null
    var description: String? = null
    var headerTitle: String? = null
    var headerSubtitle: String? = null
    var headerThumb: String? = null

    // Artist pages return a shelf-structured ArtistPage so the screen can
    // render every section.
    var artistSections: List<ArtistSection> = emptyList()
    var artistThumb: String? = null
    var artistName: String? = null
    var biography: String? = null
    var audience: String? = null
    var monthlyListeners: String? = null
    var artistSubscription: SubscriptionState? = null

    // Only ARTIST gets the shelf-structured page. Every other BrowseType, albums included, goes
    // through browseSongs.
    val songs: UiState<List<Song>> = if (resolved == BrowseType.ARTIST) {
        YtMusicRepository.artistPage(browseId).fold(
            onSuccess = { page ->
                artistSections = page.sections
                artistThumb = page.thumbnailUrl
                artistName = page.name
                biography = page.description
                audience = page.subscriberCountText
                monthlyListeners = page.monthlyListenerCount
                artistSubscription = page.subscription
                if (page.songs.isEmpty()) {
                    UiState.Error(text(R.string.no_tracks_here))
                } else {
                    // The caller's thumbnail wins for track artwork; the artist image is used only
                    // when the caller passed none.
                    UiState.Success(withArtwork(page.songs, thumbnailUrl ?: artistThumb))
                }
            },
            onFailure = { UiState.Error(friendly(it)) },
        )
    } else {
        YtMusicRepository.browseSongs(browseId).fold(
            onSuccess = { page ->
                // A fetched playlist tells us whether it's the user's own
                // playlist — remember that.
                page.owned?.let { setPlaylistOwned(browseId, it) }

                headerTitle = page.header?.title?.takeIf { title.isBlank() }
                headerSubtitle = when {
                    // An album always takes a non-blank page subtitle, even over the caller's.
                    // Other types use the page subtitle only to fill a blank caller subtitle. For
                    // example, a playlist opened with subtitle "Mix" gets null here, so the entry
                    // keeps "Mix".
                    resolved == BrowseType.ALBUM && page.header?.subtitle?.isNotBlank() == true -> page.header?.subtitle
                    subtitle.isBlank() -> page.header?.subtitle
                    else -> null
                }
                headerThumb = page.header?.thumbnailUrl.takeIf { thumbnailUrl == null }
                description = page.description

                if (page.songs.isEmpty()) {
                    UiState.Error(text(R.string.no_tracks_here))
                } else {
                    // Continuation, suggestions and library state are kept only when the page has
                    // tracks. An empty page therefore never triggers fillIn.
                    continuation = page.continuation
                    // headerThumb is non-null only when the caller gave no thumbnail, so this
                    // resolves to exactly one of the two.
                    suggested = withArtwork(page.suggested, thumbnailUrl ?: headerThumb)
                    library = page.library
                    UiState.Success(withArtwork(page.songs, thumbnailUrl ?: headerThumb))
                }
            },
            onFailure = { UiState.Error(friendly(it)) },
        )
    }

    // Only one branch ran. On the artist path the header values are null, and on the other path
    // the artist values are null or empty. So each ?: here picks whichever branch filled its side,
    // and biography is preferred over description.
    finishDetail(
        browseId, thumbnailUrl, songs, continuation, suggested, library,
        biography ?: description,
        subscriberCount = audience, monthlyListeners = monthlyListeners,
        subscription = artistSubscription,
        sections = artistSections, thumbnailFromPage = artistThumb ?: headerThumb,
        titleFromPage = artistName ?: headerTitle, subtitleFromPage = headerSubtitle,
    )
}

/**
 * Publishes a detail page's outcome to its still-loading entries in the detail
 * stack, then pages in the rest when there is more.
 */
private fun MainViewModel.finishDetail(
    browseId: String,
    thumbnailUrl: String?,
    songs: UiState<List<Song>>,
    continuation: String?,
    suggested: List<Song>,
    library: LibraryState?,
    description: String?,
    subscriberCount: String?,
    monthlyListeners: String?,
    subscription: SubscriptionState?,
    sections: List<ArtistSection>,
    thumbnailFromPage: String?,
    titleFromPage: String?,
    subtitleFromPage: String?,
) {
    // Entries for other ids, and entries already resolved, are left untouched. If the page was
    // popped while loading, nothing matches and the stack is unchanged.
    _detailStack.value = _detailStack.value.map { page ->
        if (page.browseId != browseId || page.songs !is UiState.Loading) {
            page
        } else {
            // Page-derived header values replace the entry's only when non-null. Songs, sections
            // and the remaining fields are overwritten outright, including with null or empty
            // values.
            page.copy(
                title = titleFromPage ?: page.title,
                subtitle = subtitleFromPage ?: page.subtitle,
                thumbnailUrl = thumbnailFromPage ?: page.thumbnailUrl,
                songs = songs,
                sections = sections,
                suggestedSongs = suggested,
                library = library,
                description = description,
                subscriberCountText = subscriberCount,
                monthlyListenerCount = monthlyListeners,
                subscription = subscription,
            )
        }
    }
    // fillIn runs whenever a continuation exists, whether or not the map above matched any entry.
    // Its artwork fallback again prefers the caller's thumbnail over the page's.
    if (continuation != null) {
        fillIn(browseId, continuation, thumbnailUrl ?: thumbnailFromPage)
    }
}
