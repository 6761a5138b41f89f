/*
 * Turns raw InnerTube JSON into the app's models without any state of its own. Almost every lookup
 * goes through findAll, a depth-first search that collects renderer objects by key in document
 * order, and through at, obj and str, which follow a fixed path of keys and indexes. The public
 * parse functions choose which renderers matter for a response, and each row then goes through
 * songOf, shelfItemOf, browseItemOf or panelSongOf. Those share artistOf, text and thumbnail. A
 * row that lacks the id it needs yields null and is dropped, so one bad row never fails the whole
 * list.
 */
package com.music.bitchord.data.innertube

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Account
import com.music.bitchord.data.model.AccountChannel
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.ArtistSection
import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryState
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.SongMenu
import com.music.bitchord.data.model.SubscriptionState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Reads YouTube Music's InnerTube responses (WEB_REMIX renderers) into the app's models. Lists
 * skip entries they cannot read instead of failing.
 */
object InnertubeParser {
    /**
     * Containers that shelvesIn treats as shelves. findAll stops at the outermost match, so a
     * shelf nested inside another shelf is not reported on its own; its cards count toward the
     * outer shelf instead.
     */
    private val SHELVES = setOf("musicCarouselShelfRenderer", "musicShelfRenderer", "gridRenderer", "musicPlaylistShelfRenderer")
    /**
     * The two row renderers. shelfItemOf picks its branch by the key that matched: two-row cards
     * carry title and subtitle fields, while responsive list rows carry flexColumns.
     */
    private val ITEMS = setOf("musicTwoRowItemRenderer", "musicResponsiveListItemRenderer")
    /**
     * Page header renderers. parseSongPage and parseArtistPage each take the first one found in
     * document order.
     */
    private val HEADERS = setOf(
        "musicResponsiveHeaderRenderer", "musicDetailHeaderRenderer", "musicImmersiveHeaderRenderer",
        "musicVisualHeaderRenderer", "musicHeaderRenderer",
    )
    /**
     * musicVideoType values that mark a track as a video; any other value, or none at all, leaves
     * isVideo false unless the caller forces it.
     */
    private val VIDEO_TYPES = setOf("MUSIC_VIDEO_TYPE_OMV", "MUSIC_VIDEO_TYPE_UGC")
    /**
     * Clock-style durations only: digits, then one or more groups of a colon and two digits.
     * "3:45" and "1:02:03" match, while "45" and "3:5" do not.
     */
    private val DURATION = Regex("^\\d+(:\\d\\d)+$")

    /** The shelves of a browse page (home, new releases, a mood or genre page). */
    fun parseHome(json: JsonObject): List<HomeShelf> = shelvesIn(json["contents"])

    /** The shelves of a home continuation page. */
    fun parseHomeContinuation(json: JsonObject): List<HomeShelf> = shelvesIn(json["continuationContents"])

    /** The token of the next page: a nextContinuationData or a continuationItemRenderer's command. */
    fun continuationToken(json: JsonObject): String? =
        json.findAll(setOf("nextContinuationData", "continuationCommand")).firstNotNullOfOrNull { (_, it) ->
            it.str("continuation") ?: it.str("token")
        }

    /**
     * When videos is true, every track row is marked as a video. Each row is tried first as a
     * playable song and then as a browse item, and a row that is neither is dropped.
     */
    fun parseSearchPage(json: JsonObject, videos: Boolean): YtMusicRepository.SearchPage {
        // musicCardShelfRenderer is a match key, so findAll does not look inside the top-result
        // card; rows nested in that card do not show up again as separate rows.
        val rows = json.findAll(setOf("musicCardShelfRenderer") + ITEMS).mapNotNull { (key, it) ->
            when (key) {
                "musicCardShelfRenderer" -> topResult(it)
                else -> songOf(it, videos)?.let { song -> SearchResult.Track(song) }
                    ?: browseItemOf(it)?.let { item -> SearchResult.Browse(item) }
            }
        }
        // The continuation token is searched over the whole response, not only the result shelf.
        return YtMusicRepository.SearchPage(rows, continuationToken(json))
    }

    /**
     * Prefers the query of the suggestion's search endpoint and falls back to the displayed
     * suggestion text; blank results are removed.
     */
    fun parseSearchSuggestions(json: JsonObject): List<String> =
        json.findAll(setOf("searchSuggestionRenderer")).map { (_, it) ->
            it.str("navigationEndpoint", "searchEndpoint", "query") ?: it["suggestion"].text()
        }.filter { it.isNotBlank() }

    /** The songs of a watch queue (the /next response's playlist panel). */
    fun parseWatchQueue(json: JsonObject): List<Song> =
        json.findAll(setOf("playlistPanelVideoRenderer")).mapNotNull { (_, it) -> panelSongOf(it) }.distinctBy { it.videoId }

    /** What the /next response of [videoId] tells about the track: its like status, album and artist. */
    fun parseSongMenu(json: JsonObject, videoId: String): SongMenu {
        // Only a like button whose target is this exact videoId counts. Its status string is
        // mapped to LikeStatus by enum name below, so an unknown name gives null.
        val likeStatus = json.findAll(setOf("likeButtonRenderer"))
            .firstOrNull { (_, it) -> it.str("target", "videoId") == videoId }?.second?.str("likeStatus")
        // The queue entry for this video. Album and artist ids are read only from under it, so
        // with no matching entry both stay null.
        val panel = json.findAll(setOf("playlistPanelVideoRenderer"))
            .firstOrNull { (_, it) -> it.str("videoId") == videoId }?.second
        // Album means the first browse id starting with MPREb_, and artist the first starting with
        // UC, both in document order.
        val browseIds = panel?.findAll(setOf("browseEndpoint")).orEmpty().mapNotNull { (_, it) -> it.str("browseId") }
        return SongMenu(
            likeStatus = likeStatus?.let { s -> LikeStatus.entries.firstOrNull { it.name == s } },
            albumBrowseId = browseIds.firstOrNull { it.startsWith("MPREb_") },
            artistBrowseId = browseIds.firstOrNull { it.startsWith("UC") },
        )
    }

    /** A browse page's songs, header, description, save state and the continuation of its track list. */
    fun parseSongPage(json: JsonObject): YtMusicRepository.SongPage {
        // Both shelf kinds are gathered in document order.
        val shelves = json.findAll(setOf("musicPlaylistShelfRenderer", "musicShelfRenderer"))
        // When a playlist shelf exists, the songs come only from playlist shelves, and plain
        // musicShelfRenderer shelves become the suggested list instead.
        val hasPlaylistShelf = shelves.any { it.first == "musicPlaylistShelfRenderer" }
        val header = json.findAll(HEADERS).firstOrNull()?.second
        // The strapline fills in the artist of rows whose artist is blank and also leads the
        // header subtitle.
        val strapline = header?.get("straplineTextOne").text()
        // Applied per shelf; the blank-artist fallback happens only here, not for the bare
        // continuation rows below.
        val songsOf = { shelf: JsonObject ->
            shelf.findAll(setOf("musicResponsiveListItemRenderer")).mapNotNull { (_, it) ->
                songOf(it, false)?.let { song -> if (song.artist.isBlank()) song.copy(artist = strapline) else song }
            }
        }
        // Continuation pages carry the rows bare, outside any shelf.
        val rows = if (shelves.isEmpty()) json.findAll(setOf("musicResponsiveListItemRenderer")).mapNotNull { (_, it) -> songOf(it, false) }
        else shelves.filter { !hasPlaylistShelf || it.first == "musicPlaylistShelfRenderer" }.flatMap { songsOf(it.second) }
        // Save state comes from the first toggle button in the header whose like endpoint targets
        // a playlist id. A missing isToggled counts as not saved, and with no such button library
        // stays null.
        val save = header?.findAll(setOf("toggleButtonRenderer"))?.firstNotNullOfOrNull { (_, it) ->
            it.str("defaultServiceEndpoint", "likeEndpoint", "target", "playlistId")?.let { id ->
                LibraryState(id, it.bool("isToggled") == true)
            }
        }
        // owned is left at its default null here; parsePlaylistOwned answers that question
        // separately. The description is the first description shelf's text, with blank turned
        // into null.
        return YtMusicRepository.SongPage(
            songs = rows,
            continuation = continuationToken(json),
            suggested = if (hasPlaylistShelf) shelves.filter { it.first == "musicShelfRenderer" }.flatMap { songsOf(it.second) } else emptyList(),
            header = header?.let {
                // Subtitle joins the strapline and subtitle with blanks dropped; for example
                // "Artist" and "Album • 12 songs" give "Artist • Album • 12 songs".
                YtMusicRepository.SongPage.Header(
                    title = it["title"].text(),
                    subtitle = listOf(strapline, it["subtitle"].text()).filter(String::isNotBlank).joinToString(" • "),
                    thumbnailUrl = it.thumbnail(),
                )
            },
            description = json.findAll(setOf("musicDescriptionShelfRenderer")).firstOrNull()?.second?.get("description").text().ifBlank { null },
            library = save,
        )
    }

    /** True when the playlist page is the signed-in listener's own (it carries the edit header). */
    fun parsePlaylistOwned(json: JsonObject): Boolean =
        json.findAll(setOf("musicEditablePlaylistDetailHeaderRenderer")).isNotEmpty()

    /** The cards of a library feed (grid or list) or of its continuation. */
    fun parseLibraryItems(json: JsonObject): List<ShelfItem> =
        json.findAll(ITEMS).mapNotNull { (key, it) -> shelfItemOf(key, it) }

    /**
     * Each grid or carousel that holds at least one navigation button becomes a section; shelves
     * with no usable button are dropped.
     */
    fun parseMoodAndGenres(json: JsonObject): List<MoodGenreSection> =
        json.findAll(setOf("gridRenderer", "musicCarouselShelfRenderer")).mapNotNull { (_, shelf) ->
            val items = shelf.findAll(setOf("musicNavigationButtonRenderer")).mapNotNull { (_, it) ->
                val browse = it.obj("clickCommand", "browseEndpoint") ?: return@mapNotNull null
                // A button without a browse endpoint or browseId is skipped, and a missing params
                // becomes an empty string.
                MoodGenre(it["buttonText"].text(), browse.str("browseId") ?: return@mapNotNull null, browse.str("params").orEmpty())
            }
            // The section title uses the same fallback order as home shelves.
            if (items.isEmpty()) null else MoodGenreSection(shelfTitle(shelf), items)
        }

    /**
     * Shelves are searched only under contents, so any renderer in the header is never taken for a
     * song list or section.
     */
    fun parseArtistPage(json: JsonObject): ArtistPage {
        val header = json.findAll(HEADERS).firstOrNull()?.second
        // The subscribe button is looked for only inside the header; without one, both the
        // subscriber count and subscription are null.
        val subscribe = header?.findAll(setOf("subscribeButtonRenderer"))?.firstOrNull()?.second
        val shelves = json["contents"]?.findAll(setOf("musicShelfRenderer", "musicCarouselShelfRenderer")).orEmpty()
        // The first list shelf supplies the top songs, and every carousel shelf with at least one
        // readable card becomes a section.
        val songShelf = shelves.firstOrNull { it.first == "musicShelfRenderer" }?.second
        // The description prefers the header's own text and falls back to the first description
        // shelf anywhere in the response.
        return ArtistPage(
            name = header?.get("title").text(),
            thumbnailUrl = header?.thumbnail(),
            description = header?.get("description").text().ifBlank { null }
                ?: json.findAll(setOf("musicDescriptionShelfRenderer")).firstOrNull()?.second?.get("description").text().ifBlank { null },
            subscriberCountText = subscribe?.get("subscriberCountText").text().ifBlank { null },
            monthlyListenerCount = header?.get("monthlyListenerCount").text().ifBlank { null },
            subscription = subscribe?.str("channelId")?.let { SubscriptionState(it, subscribe.bool("subscribed") == true) },
            songs = songShelf?.findAll(setOf("musicResponsiveListItemRenderer")).orEmpty().mapNotNull { (_, it) -> songOf(it, false) },
            sections = shelves.filter { it.first == "musicCarouselShelfRenderer" }.mapNotNull { (_, it) ->
                shelfOf(it)?.let { shelf -> ArtistSection(shelf.title, shelf.items) }
            },
            moreSongsBrowseId = songShelf?.let {
                // The "more songs" target is the shelf title's link, else its bottom endpoint;
                // null when neither exists.
                it.str("title", "runs", 0, "navigationEndpoint", "browseEndpoint", "browseId")
                    ?: it.str("bottomEndpoint", "browseEndpoint", "browseId")
            },
        )
    }

    /** The account of the account menu's header; null when the response has none (signed out). */
    fun parseAccount(json: JsonObject): Account? {
        // Without an active account header the response is treated as signed out.
        val header = json.findAll(setOf("activeAccountHeaderRenderer")).firstOrNull()?.second ?: return null
        // Name and email are empty strings when absent; the photo is null when there is no
        // thumbnail.
        return Account(header["accountName"].text(), header["email"].text(), header["accountPhoto"].thumbnail())
    }

    /** The channels of accounts_list or of the account switcher (both list accountItem entries). */
    fun parseAccountChannels(json: JsonObject): List<AccountChannel> =
        json.findAll(setOf("accountItem")).map { (_, it) ->
            AccountChannel(
                name = it["accountName"].text(),
                handle = it["channelHandle"].text().ifBlank { null },
                thumbnailUrl = it["accountPhoto"].thumbnail(),
                pageId = it.findAll(setOf("pageIdToken")).firstNotNullOfOrNull { (_, token) -> token.str("pageId") },
                selected = it.bool("isSelected") == true,
            )
        }

    /** videoId -> setVideoId of the entries an edit_playlist call added. */
    fun parseAddedSetVideoIds(json: JsonObject): Map<String, String> =
        json.findAll(setOf("playlistEditVideoAddedResultData")).mapNotNull { (_, it) ->
            val videoId = it.str("videoId") ?: return@mapNotNull null
            // Entries missing either id are dropped. If a videoId appears twice, toMap keeps the
            // later setVideoId.
            it.str("setVideoId")?.let { set -> videoId to set }
        }.toMap()

    /**
     * A null node, such as a response without contents, gives an empty list.
     */
    private fun shelvesIn(node: JsonElement?): List<HomeShelf> =
        node?.findAll(SHELVES).orEmpty().mapNotNull { (_, it) -> shelfOf(it) }

    /**
     * Shelves with no readable card are dropped entirely, so a HomeShelf from here always has
     * items.
     */
    private fun shelfOf(shelf: JsonObject): HomeShelf? {
        val items = shelf.findAll(ITEMS).mapNotNull { (key, it) -> shelfItemOf(key, it) }
        return if (items.isEmpty()) null else HomeShelf(shelfTitle(shelf), items)
    }

    /**
     * The title is the first non-blank of the carousel header, the grid header, or the shelf's own
     * title, and an empty string when all are blank.
     */
    private fun shelfTitle(shelf: JsonObject) = listOf(
        shelf.obj("header", "musicCarouselShelfBasicHeaderRenderer")?.get("title"),
        shelf.obj("header", "gridHeaderRenderer")?.get("title"),
        shelf["title"],
    ).map { it.text() }.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * Cards with neither a browseId nor a videoId are discarded by the takeIf at the end.
     */
    private fun shelfItemOf(key: String, r: JsonObject): ShelfItem? = (if (key == "musicTwoRowItemRenderer") {
        // A two-row card counts as a song only when it links to a watch endpoint; its subtitle is
        // then reduced to artist names.
        val videoId = r.str("navigationEndpoint", "watchEndpoint", "videoId")
        ShelfItem(
            title = r["title"].text(),
            // A song card's subtitle is its artist, as the callers that make a Song of it read it.
            subtitle = if (videoId != null) artistOf(runsOf(r["subtitle"])) else r["subtitle"].text(),
            thumbnailUrl = r.thumbnail(),
            continuationToken = null,
            browseId = r.str("navigationEndpoint", "browseEndpoint", "browseId"),
            videoId = videoId,
        )
    } else {
        // List rows are read from their flex columns: the first is the title, and the rest make up
        // the byline.
        val columns = columnsOf(r)
        // The watch link takes precedence over playlistItemData here; songOf uses the opposite
        // order.
        val videoId = watchOf(r)?.str("videoId") ?: r.str("playlistItemData", "videoId")
        // Song rows get artist names only. Other rows join the remaining columns' texts with " •
        // ", with blank columns removed.
        ShelfItem(
            title = columns.firstOrNull().text(),
            subtitle = if (videoId != null) artistOf(columns.drop(1).flatMap { runsOf(it) })
            else columns.drop(1).map { it.text() }.filter(String::isNotBlank).joinToString(" • "),
            thumbnailUrl = r.thumbnail(),
            continuationToken = null,
            browseId = r.str("navigationEndpoint", "browseEndpoint", "browseId"),
            videoId = videoId,
        )
    }).takeIf { it.browseId != null || it.videoId != null }

    /**
     * A column without the expected renderer becomes a null entry, which keeps later columns at
     * their positions.
     */
    private fun columnsOf(r: JsonObject): List<JsonElement?> =
        (r["flexColumns"] as? JsonArray).orEmpty().map { it.obj("musicResponsiveListItemFlexColumnRenderer")?.get("text") }

    /**
     * Tries, in order, the title column's first run, the thumbnail's play-button overlay, and then
     * the row's own navigation endpoint.
     */
    private fun watchOf(r: JsonObject): JsonObject? =
        columnsOf(r).firstOrNull().obj("runs", 0, "navigationEndpoint", "watchEndpoint")
            ?: r.obj("overlay", "musicItemThumbnailOverlayRenderer", "content", "musicPlayButtonRenderer", "playNavigationEndpoint", "watchEndpoint")
            ?: r.obj("navigationEndpoint", "watchEndpoint")

    /** A track row; null for rows that do not play (albums, artists, playlists). */
    private fun songOf(r: JsonObject, video: Boolean): Song? {
        // Only responsive rows have flexColumns, so two-row cards never become songs.
        if (!r.containsKey("flexColumns")) return null
        val watch = watchOf(r)
        // A row with no video id from either source is not playable and gives null.
        val videoId = r.str("playlistItemData", "videoId") ?: watch?.str("videoId") ?: return null
        val columns = columnsOf(r)
        // The byline is every run of every column after the title, read in order.
        val byline = columns.drop(1).flatMap { runsOf(it) }
        // Duration prefers the fixed column and otherwise takes the last byline run that looks
        // like a clock time. Album is the first run linking to an MPREb_ page.
        return Song(
            videoId = videoId,
            title = columns.firstOrNull().text(),
            artist = artistOf(byline),
            thumbnailUrl = r.thumbnail(),
            durationText = r.obj("fixedColumns", 0, "musicResponsiveListItemFixedColumnRenderer")?.get("text").text().ifBlank { null }
                ?: byline.map { it.str("text").orEmpty() }.lastOrNull { DURATION.matches(it) },
            albumName = byline.firstOrNull { it.browseId()?.startsWith("MPREb_") == true }?.str("text"),
            isExplicit = explicit(r),
            isVideo = video || watch.videoType() in VIDEO_TYPES,
            setVideoId = r.str("playlistItemData", "playlistSetVideoId"),
        )
    }

    /**
     * A watch-queue entry reads fields directly instead of through columns; one without a videoId
     * is skipped.
     */
    private fun panelSongOf(p: JsonObject): Song? {
        val byline = runsOf(p["longBylineText"])
        return Song(
            videoId = p.str("videoId") ?: return null,
            title = p["title"].text(),
            artist = artistOf(byline),
            thumbnailUrl = p.thumbnail(),
            durationText = p["lengthText"].text().ifBlank { null },
            albumName = byline.firstOrNull { it.browseId()?.startsWith("MPREb_") == true }?.str("text"),
            isExplicit = explicit(p),
            isVideo = p.obj("navigationEndpoint", "watchEndpoint").videoType() in VIDEO_TYPES,
            setVideoId = p.str("playlistSetVideoId"),
        )
    }

    /**
     * A top-result card with a watch link in its title becomes a TopTrack. Otherwise it needs a
     * browse link of a known type, or it is dropped.
     */
    private fun topResult(card: JsonObject): SearchResult? {
        val title = card["title"]
        val videoId = title.str("runs", 0, "navigationEndpoint", "watchEndpoint", "videoId")
        val subtitle = runsOf(card["subtitle"])
        if (videoId != null) {
            return SearchResult.TopTrack(
                Song(
                    videoId = videoId,
                    title = title.text(),
                    artist = artistOf(subtitle),
                    thumbnailUrl = card.thumbnail(),
                    durationText = subtitle.map { it.str("text").orEmpty() }.lastOrNull { DURATION.matches(it) },
                    isExplicit = explicit(card),
                    isVideo = title.obj("runs", 0, "navigationEndpoint", "watchEndpoint").videoType() in VIDEO_TYPES,
                ),
            )
        }
        // With no watch link and no browse link, the card is not listed.
        val browse = title.obj("runs", 0, "navigationEndpoint", "browseEndpoint") ?: return null
        val browseId = browse.str("browseId") ?: return null
        return SearchResult.Browse(BrowseItem(browseId, title.text(), card["subtitle"].text(), card.thumbnail(), typeOf(browse, browseId) ?: return null))
    }

    /**
     * Used for search rows that did not read as songs; the row must link to a browse page.
     */
    private fun browseItemOf(r: JsonObject): BrowseItem? {
        val browse = r.obj("navigationEndpoint", "browseEndpoint") ?: return null
        val browseId = browse.str("browseId") ?: return null
        val columns = columnsOf(r)
        // The type check runs last, so a row whose type cannot be told yields null.
        return BrowseItem(
            browseId = browseId,
            title = columns.firstOrNull().text(),
            subtitle = columns.drop(1).map { it.text() }.filter(String::isNotBlank).joinToString(" • "),
            thumbnailUrl = r.thumbnail(),
            type = typeOf(browse, browseId) ?: return null,
        )
    }

    /**
     * The page type from the endpoint's config wins; only when it is absent or unknown does the id
     * prefix decide. For example, "VLabc" with no pageType gives PLAYLIST.
     */
    private fun typeOf(browse: JsonObject, browseId: String): BrowseType? =
        when (browse.str("browseEndpointContextSupportedConfigs", "browseEndpointContextMusicConfig", "pageType")) {
            "MUSIC_PAGE_TYPE_ALBUM" -> BrowseType.ALBUM
            "MUSIC_PAGE_TYPE_ARTIST", "MUSIC_PAGE_TYPE_USER_CHANNEL" -> BrowseType.ARTIST
            "MUSIC_PAGE_TYPE_PLAYLIST" -> BrowseType.PLAYLIST
            else -> when {
                // A prefix match is checked only after the page type has failed to decide.
                browseId.startsWith("MPREb_") -> BrowseType.ALBUM
                browseId.startsWith("UC") -> BrowseType.ARTIST
                browseId.startsWith("VL") -> BrowseType.PLAYLIST
                else -> null
            }
        }

    /** The artist names of a byline: the runs that open an artist page, else its first plain run. */
    private fun artistOf(byline: List<JsonObject>): String {
        // With linked runs, only they count. For instance "Song", " • ", "A" (UC link), " & ", "B"
        // (UC link) gives "A, B", and the " & " run is ignored.
        val linked = byline.filter { it.browseId()?.startsWith("UC") == true }.map { it.str("text").orEmpty() }
        // Linked names are joined with ", " whatever separator the byline used.
        if (linked.isNotEmpty()) return linked.joinToString(", ")
        // Without links, "Video", " • ", "Someone", " • ", "4:02" gives "Someone": separators,
        // type labels and durations are skipped, and if nothing remains the result is empty.
        return byline.map { it.str("text").orEmpty().trim() }
            .firstOrNull { it.isNotBlank() && it != "•" && it !in setOf("Song", "Video") && !DURATION.matches(it) }.orEmpty()
    }

    /**
     * The whole row is searched, so an explicit badge anywhere inside it counts.
     */
    private fun explicit(r: JsonObject) =
        r.findAll(setOf("musicInlineBadgeRenderer")).any { (_, it) -> it.str("icon", "iconType") == "MUSIC_EXPLICIT_BADGE" }

    /**
     * The browse id a run or row links to, or null when it links to no browse page.
     */
    private fun JsonObject.browseId() = str("navigationEndpoint", "browseEndpoint", "browseId")

    /**
     * Null-safe so callers can pass an endpoint lookup that may have failed.
     */
    private fun JsonObject?.videoType() =
        this?.str("watchEndpointMusicSupportedConfigs", "watchEndpointMusicConfig", "musicVideoType")

    /**
     * A missing field or missing runs gives an empty list, and non-object runs are skipped.
     */
    private fun runsOf(text: JsonElement?): List<JsonObject> =
        (text.at("runs") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

    /** The text of a runs or simpleText field; empty when absent. */
    private fun JsonElement?.text(): String =
        (this as? JsonObject)?.str("simpleText") ?: runsOf(this).joinToString("") { it.str("text").orEmpty() }

    /** The largest image of the first thumbnails list under this node. */
    private fun JsonElement?.thumbnail(): String? = (this?.findArray("thumbnails")?.lastOrNull() as? JsonObject)?.str("url")

    /**
     * Depth-first: an object's own key is checked before its values, which are searched in order,
     * so the first list found wins.
     */
    private fun JsonElement.findArray(key: String): JsonArray? = when (this) {
        is JsonObject -> (get(key) as? JsonArray) ?: values.firstNotNullOfOrNull { it.findArray(key) }
        is JsonArray -> firstNotNullOfOrNull { it.findArray(key) }
        else -> null
    }

    /** Every object held under one of [keys], in document order, without looking inside a match. */
    private fun JsonElement.findAll(keys: Set<String>): List<Pair<String, JsonObject>> = buildList {
        // When a key matches, its object is collected and not searched further. A matching key
        // whose value is not an object is walked like any other value. With keys {"a"},
        // {"a":{"a":{}}} yields only the outer object.
        fun walk(node: JsonElement) {
            when (node) {
                is JsonObject -> node.forEach { (key, value) ->
                    if (key in keys && value is JsonObject) add(key to value) else walk(value)
                }
                is JsonArray -> node.forEach(::walk)
                else -> Unit
            }
        }
        // The search starts at the receiver itself, but the receiver is never collected, since
        // only values under a key can match.
        walk(this@findAll)
    }

    /**
     * String steps index objects and Int steps index arrays; a type mismatch or an out-of-range
     * index gives null. For example, at("runs", 0, "text") reads the first run's text.
     */
    private fun JsonElement?.at(vararg path: Any): JsonElement? = path.fold(this) { node, step ->
        when (step) {
            is String -> (node as? JsonObject)?.get(step)
            is Int -> (node as? JsonArray)?.getOrNull(step)
            else -> null
        }
    }

    /**
     * Null when the path ends on something other than an object.
     */
    private fun JsonElement?.obj(vararg path: Any) = at(*path) as? JsonObject

    /**
     * Returns a primitive's content, including numbers as text; JSON null gives null.
     */
    private fun JsonElement?.str(vararg path: Any) = (at(*path) as? JsonPrimitive)?.contentOrNull

    /**
     * A missing or non-boolean value gives null, and callers compare with == true so that null
     * reads as false.
     */
    private fun JsonObject.bool(key: String) = (get(key) as? JsonPrimitive)?.booleanOrNull
}
