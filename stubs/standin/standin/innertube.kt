// Stand-in for YouTube Music's InnerTube API: music.youtube.com/youtubei/v1/... as the web client
// (WEB_REMIX) posts it, and the web account switcher. Every reply is built from the catalogue and the
// account state below, in InnerTube's own renderer shapes. A request is signed in when it carries a
// catalogue account's SAPISID cookie with a valid SAPISIDHASH authorization; personal endpoints
// answer 401 without one, unknown ids 404 and bad arguments 400, in InnerTube's error shape.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.security.MessageDigest
import java.util.Base64

/** The catalogue account's YouTube Music state for one stand-in run. */
class InnertubeState(catalogue: Catalogue) {
    class Entry(val videoId: String, val setVideoId: String)
    class Playlist(val id: String, var title: String, val owner: String, val privacy: String, val entries: MutableList<Entry>)

    private var seq = 0L
    /**
     * Library state is one set for the whole run. Any signed-in account, and any brand channel it
     * acts for, reads and edits the same likes, history, saves and playlists. It owns exactly the
     * playlists whose owner equals the first catalogue account's e-mail name before the '@'.
     * YouTube Music keeps each account's and each brand channel's library apart.
     */
    private val owner = catalogue.accounts.first().email.substringBefore('@')
    private val issuedVisitors = mutableSetOf<String>()
    private val revokedVisitors = mutableSetOf<String>()

    /** Liked videos, the latest first. */
    val liked = catalogue.liked.toMutableList()
    val disliked = mutableSetOf<String>()
    val playlists = catalogue.playlists.associateTo(LinkedHashMap()) { p ->
        p.id to Playlist(p.id, p.title, p.owner, "PUBLIC", p.songs.mapTo(mutableListOf()) { Entry(it, setVideoId()) })
    }

    /** Songs added to the library: at first those of the account's own playlists. */
    val librarySongs = playlists.values.filter { owns(it) }.flatMapTo(LinkedHashSet()) { p -> p.entries.map { it.videoId } }

    /** Albums and playlists saved to the library, by playlist id: at first the others' catalogue playlists. */
    val saved = playlists.values.filter { !owns(it) }.mapTo(LinkedHashSet()) { it.id }

    /** Videos the account played, the latest first. */
    val history = mutableListOf<String>()

    fun owns(playlist: Playlist) = playlist.owner == owner
    @Synchronized
    fun newPlaylist(title: String, privacy: String) =
        Playlist("PLstandinNew%04d".format(++seq), title, owner, privacy, mutableListOf()).also { playlists[it.id] = it }
    @Synchronized
    fun setVideoId() = "%016X".format(++seq)
    @Synchronized
    fun newVisitor() = "CgtzdGFuZGluVmlz${++seq}".also { issuedVisitors += it }
    @Synchronized
    fun revoked(visitor: String) = visitor in revokedVisitors

    /** Ends every session scope handed out so far, as a server-side rotation does: a signed-in request with one is refused. */
    @Synchronized
    fun expireSessions() {
        revokedVisitors += issuedVisitors
    }
}

private const val PAGE = 5
private const val DOT = " • "

private class Refusal(val code: Int, val status: String, message: String) : Exception(message)

private fun refuse(code: Int, status: String, message: String): Nothing = throw Refusal(code, status, message)
private fun notFound(): Nothing = refuse(404, "NOT_FOUND", "Requested entity was not found.")
private fun invalid(): Nothing = refuse(400, "INVALID_ARGUMENT", "Request contains an invalid argument.")

private fun JsonElement?.str(vararg path: String): String? =
    (path.fold(this) { node, key -> (node as? JsonObject)?.get(key) } as? JsonPrimitive)?.contentOrNull

private fun token(vararg parts: Any) = Base64.getUrlEncoder().withoutPadding().encodeToString(parts.joinToString("\u0001").toByteArray())
private fun untoken(token: String) = runCatching { String(Base64.getUrlDecoder().decode(token)).split('\u0001') }.getOrElse { invalid() }
private fun sha1(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
private fun duration(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)

/** One request: who sent it (account, brand channel) and the session scope (visitor) it runs in. */
private class Session(val standIn: StandIn, val body: JsonObject, val account: Catalogue.Account?, val brand: Catalogue.Brand?, val visitor: String) {
    val catalogue get() = standIn.catalogue
    val state get() = standIn.innertubeState
    fun signedIn() = account ?: refuse(401, "UNAUTHENTICATED", "Request is missing required authentication credential.")
}

private fun StandIn.session(call: RoutingCall, body: JsonObject): Session {
    val cookies = call.request.headers[HttpHeaders.Cookie].orEmpty().split(';')
        .associate { it.trim().substringBefore('=') to it.trim().substringAfter('=') }
    val sapisid = cookies["SAPISID"] ?: cookies["__Secure-3PAPISID"]
    val account = sapisid?.let { id ->
        val auth = call.request.headers[HttpHeaders.Authorization].orEmpty().removePrefix("SAPISIDHASH ")
        val origin = call.request.headers["X-Origin"] ?: call.request.headers["Origin"]
        val known = catalogue.accounts.firstOrNull { a -> a.cookie.split(';').any { it.trim() == "SAPISID=$id" } }
        if (known == null || auth.substringAfter('_') != sha1("${auth.substringBefore('_')} $id $origin")) {
            refuse(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.")
        }
        known
    }
    val visitor = body.str("context", "client", "visitorData")?.takeUnless { innertubeState.revoked(it) && account == null }
    if (visitor != null && innertubeState.revoked(visitor)) refuse(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.")
    val brand = body.str("context", "user", "onBehalfOfUser")?.let { page ->
        account?.brands?.firstOrNull { it.pageId == page } ?: refuse(403, "PERMISSION_DENIED", "The caller does not have permission")
    }
    return Session(this, body, account, brand, visitor ?: innertubeState.newVisitor())
}

fun Route.innertube(standIn: StandIn) = forHost("music.youtube.com") {
    post("/youtubei/v1/{path...}") {
        answer(call) {
            val body = runCatching { standInJson.parseToJsonElement(call.receiveText()).jsonObject }.getOrElse { invalid() }
            val s = standIn.session(call, body)
            val reply = when (val path = call.parameters.getAll("path").orEmpty().joinToString("/")) {
                "browse" -> body.str("continuation")?.let { s.more(untoken(it)) }
                    ?: s.browsePage(body.str("browseId") ?: invalid(), body.str("params"))
                "search" -> body.str("continuation")?.let { s.more(untoken(it)) } ?: s.search(body.str("query") ?: invalid(), body.str("params"))
                "music/get_search_suggestions" -> s.suggestions(body.str("input").orEmpty())
                "next" -> s.next(body.str("videoId") ?: invalid())
                "player" -> s.player(body.str("videoId") ?: invalid())
                "like/like", "like/dislike", "like/removelike" -> s.like(path.substringAfter('/'))
                "playlist/create" -> s.createPlaylist()
                "playlist/delete" -> s.deletePlaylist()
                "browse/edit_playlist" -> s.editPlaylist()
                "feedback" -> s.feedback()
                "account/account_menu" -> s.accountMenu()
                "account/accounts_list" -> buildJsonObject { putJsonArray("contents") { add(s.accountSections()) } }
                "visitor_id" -> JsonObject(emptyMap())
                else -> notFound()
            }
            JsonObject(mapOf("responseContext" to buildJsonObject { put("visitorData", s.visitor) }) + reply).toString()
        }
    }
    get("/getAccountSwitcherEndpoint") {
        answer(call) {
            val sections = standIn.session(call, JsonObject(emptyMap())).accountSections()
            ")]}'\n" + buildJsonObject {
                putJsonObject("data") {
                    putJsonArray("actions") {
                        addJsonObject {
                            putJsonObject("getMultiPageMenuAction") {
                                putJsonObject("menu") { putJsonObject("multiPageMenuRenderer") { putJsonArray("sections") { add(sections) } } }
                            }
                        }
                    }
                }
            }
        }
    }
}

private suspend fun answer(call: RoutingCall, reply: suspend () -> String) {
    try {
        call.respondText(reply(), ContentType.Application.Json)
    } catch (e: Refusal) {
        val error = buildJsonObject {
            putJsonObject("error") {
                put("code", e.code)
                put("message", e.message)
                put("status", e.status)
            }
        }
        call.respondText(error.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(e.code))
    }
}

// ---- Renderer pieces ----

private fun run(text: String, endpoint: JsonObject? = null) = buildJsonObject {
    put("text", text)
    endpoint?.let { put("navigationEndpoint", it) }
}

private fun runs(vararg parts: JsonObject) = buildJsonObject { put("runs", JsonArray(parts.toList())) }
private fun text(value: String) = runs(run(value))

private fun browse(id: String, pageType: String? = null, params: String? = null) = buildJsonObject {
    putJsonObject("browseEndpoint") {
        put("browseId", id)
        params?.let { put("params", it) }
        pageType?.let {
            putJsonObject("browseEndpointContextSupportedConfigs") {
                putJsonObject("browseEndpointContextMusicConfig") { put("pageType", "MUSIC_PAGE_TYPE_$it") }
            }
        }
    }
}

private fun watch(videoId: String, playlistId: String? = null) = buildJsonObject {
    putJsonObject("watchEndpoint") {
        put("videoId", videoId)
        playlistId?.let { put("playlistId", it) }
        putJsonObject("watchEndpointMusicSupportedConfigs") {
            putJsonObject("watchEndpointMusicConfig") { put("musicVideoType", "MUSIC_VIDEO_TYPE_ATV") }
        }
    }
}

private fun wrap(key: String, value: JsonObject) = buildJsonObject { put(key, value) }

private fun StandIn.thumbnails(color: String) = buildJsonObject {
    putJsonArray("thumbnails") {
        addJsonObject {
            put("url", "$baseUrl/media/artwork/${color.removePrefix("#")}")
            put("width", 544)
            put("height", 544)
        }
    }
}

private fun StandIn.thumbnail(color: String) = wrap("musicThumbnailRenderer", buildJsonObject { put("thumbnail", thumbnails(color)) })

private fun StandIn.albumOf(song: Catalogue.Song) = catalogue.album(song.albumId)!!
private fun StandIn.artistOf(id: String) = catalogue.artist(id)!!
private fun StandIn.artistRun(id: String) = run(artistOf(id).name, browse(id, "ARTIST"))
private fun StandIn.albumRun(album: Catalogue.Album) = run(album.title, browse(album.id, "ALBUM"))

/** A track row (musicResponsiveListItemRenderer); album rows leave out the artwork and artist. */
private fun StandIn.songRow(song: Catalogue.Song, setVideoId: String? = null, label: String? = null, inAlbum: Boolean = false) =
    wrap("musicResponsiveListItemRenderer", buildJsonObject {
        val album = albumOf(song)
        if (!inAlbum) put("thumbnail", thumbnail(album.color))
        put("overlay", wrap("musicItemThumbnailOverlayRenderer", wrap("content", wrap("musicPlayButtonRenderer",
            buildJsonObject { put("playNavigationEndpoint", watch(song.videoId)) }))))
        putJsonArray("flexColumns") {
            add(wrap("musicResponsiveListItemFlexColumnRenderer", buildJsonObject { put("text", runs(run(song.title, watch(song.videoId)))) }))
            val byline = if (inAlbum) emptyList() else listOfNotNull(label?.let { run(it) }, label?.let { run(DOT) }, artistRun(song.artistId), run(DOT), albumRun(album))
            add(wrap("musicResponsiveListItemFlexColumnRenderer", buildJsonObject { put("text", runs(*byline.toTypedArray())) }))
        }
        putJsonArray("fixedColumns") {
            add(wrap("musicResponsiveListItemFixedColumnRenderer", buildJsonObject { put("text", text(duration(song.seconds))) }))
        }
        if (song.explicit) putJsonArray("badges") {
            add(wrap("musicInlineBadgeRenderer", buildJsonObject { putJsonObject("icon") { put("iconType", "MUSIC_EXPLICIT_BADGE") } }))
        }
        putJsonObject("playlistItemData") {
            put("videoId", song.videoId)
            setVideoId?.let { put("playlistSetVideoId", it) }
        }
    })

/** A browse row (album, artist or playlist) of search results and list feeds. */
private fun StandIn.browseRow(id: String, pageType: String, title: String, subtitle: String, color: String) =
    wrap("musicResponsiveListItemRenderer", buildJsonObject {
        put("thumbnail", thumbnail(color))
        putJsonArray("flexColumns") {
            listOf(title, subtitle).forEach {
                add(wrap("musicResponsiveListItemFlexColumnRenderer", buildJsonObject { put("text", text(it)) }))
            }
        }
        put("navigationEndpoint", browse(id, pageType))
    })

private fun StandIn.card(title: JsonObject, subtitle: List<JsonObject>, color: String, endpoint: JsonObject) =
    wrap("musicTwoRowItemRenderer", buildJsonObject {
        put("thumbnailRenderer", thumbnail(color))
        put("title", runs(title))
        put("subtitle", runs(*subtitle.toTypedArray()))
        put("navigationEndpoint", endpoint)
    })

private fun StandIn.albumCard(album: Catalogue.Album) =
    card(albumRun(album), listOf(run("Album"), run(DOT), artistRun(album.artistId), run(DOT), run(album.year)), album.color, browse(album.id, "ALBUM"))

private fun StandIn.artistCard(artist: Catalogue.Artist) =
    card(run(artist.name, browse(artist.id, "ARTIST")), listOf(run(artist.subscribers)), artist.color, browse(artist.id, "ARTIST"))

private fun StandIn.songCard(song: Catalogue.Song) =
    card(run(song.title, watch(song.videoId)), listOf(run("Song"), run(DOT), artistRun(song.artistId)), albumOf(song).color, watch(song.videoId))

private fun Session.playlistCard(p: InnertubeState.Playlist) = standIn.card(
    run(p.title, browse("VL${p.id}", "PLAYLIST")), listOf(run("Playlist"), run(DOT), run(p.owner), run(DOT), run("${p.entries.size} songs")),
    playlistColor(p.entries.map { it.videoId }), browse("VL${p.id}", "PLAYLIST"),
)

private fun Session.playlistColor(videoIds: List<String>) =
    videoIds.firstNotNullOfOrNull { catalogue.song(it) }?.let { standIn.albumOf(it).color } ?: catalogue.albums.first().color

private fun carousel(title: String, items: List<JsonObject>) = wrap("musicCarouselShelfRenderer", buildJsonObject {
    put("header", wrap("musicCarouselShelfBasicHeaderRenderer", buildJsonObject { put("title", text(title)) }))
    put("contents", JsonArray(items))
})

private fun shelf(title: String?, items: List<JsonObject>, next: String? = null) = wrap("musicShelfRenderer", buildJsonObject {
    title?.let { put("title", text(it)) }
    put("contents", JsonArray(items))
    next?.let { putJsonArray("continuations") { add(wrap("nextContinuationData", buildJsonObject { put("continuation", it) })) } }
})

private fun grid(title: String?, items: List<JsonObject>) = wrap("gridRenderer", buildJsonObject {
    title?.let { put("header", wrap("gridHeaderRenderer", buildJsonObject { put("title", text(it)) })) }
    put("items", JsonArray(items))
})

private fun continuationItem(token: String) = wrap("continuationItemRenderer", buildJsonObject {
    putJsonObject("continuationEndpoint") { putJsonObject("continuationCommand") { put("token", token) } }
})

private fun sections(contents: List<JsonObject>, next: String? = null) = wrap("sectionListRenderer", buildJsonObject {
    put("contents", JsonArray(contents))
    next?.let { putJsonArray("continuations") { add(wrap("nextContinuationData", buildJsonObject { put("continuation", it) })) } }
})

private fun tabs(content: JsonObject) = buildJsonArray {
    add(wrap("tabRenderer", buildJsonObject { put("selected", true); put("content", content) }))
}

/** A single-column browse page (home, feeds, artist) with an optional header. */
private fun page(contents: List<JsonObject>, next: String? = null, header: JsonObject? = null) = buildJsonObject {
    header?.let { put("header", it) }
    put("contents", wrap("singleColumnBrowseResultsRenderer", buildJsonObject { put("tabs", tabs(sections(contents, next))) }))
}

/** A two-column page (album, playlist): the header beside its track list. */
private fun twoColumn(header: JsonObject, secondary: List<JsonObject>) = buildJsonObject {
    put("contents", wrap("twoColumnBrowseResultsRenderer", buildJsonObject {
        put("tabs", tabs(sections(listOf(header))))
        put("secondaryContents", sections(secondary))
    }))
}

private fun StandIn.header(title: String, subtitle: String, strapline: JsonObject?, color: String, buttons: List<JsonObject>) =
    wrap("musicResponsiveHeaderRenderer", buildJsonObject {
        put("thumbnail", thumbnail(color))
        put("title", text(title))
        put("subtitle", text(subtitle))
        strapline?.let { put("straplineTextOne", runs(it)) }
        put("buttons", JsonArray(buttons))
    })

/** The save-to-library toggle of an album or playlist header. */
private fun saveButton(playlistId: String, saved: Boolean) = wrap("toggleButtonRenderer", buildJsonObject {
    put("isToggled", saved)
    putJsonObject("defaultServiceEndpoint") { putJsonObject("likeEndpoint") { put("status", "LIKE"); putJsonObject("target") { put("playlistId", playlistId) } } }
})

// ---- Browse ----

private fun Session.browsePage(id: String, params: String?): JsonObject = when {
    id == "FEmusic_home" -> home(0)
    id == "FEmusic_new_releases" -> newReleases()
    id == "FEmusic_moods_and_genres" -> moods()
    id == "FEmusic_moods_and_genres_category" -> moodPage(params ?: invalid())
    id == "FEmusic_liked_playlists" -> page(listOf(grid(null, libraryPlaylists())))
    id == "FEmusic_liked_albums" -> page(listOf(grid(null, libraryAlbums().map(standIn::albumCard))))
    id == "FEmusic_library_corpus_artists" -> page(listOf(shelf(null, libraryArtists().map {
        standIn.browseRow(it.id, "ARTIST", it.name, it.subscribers, it.color)
    })))
    id == "FEmusic_liked_videos" -> songList("FEmusic_liked_videos", 0)
    id == "FEmusic_history" -> {
        signedIn()
        page(listOf(shelf("Today", state.history.distinct().mapNotNull { catalogue.song(it) }.map { standIn.songRow(it) })))
    }
    id.startsWith("MPREb_") -> album(catalogue.albums.firstOrNull { it.id == id } ?: notFound())
    id.startsWith("UC") -> artist(catalogue.artist(id) ?: notFound())
    id.startsWith("VL") -> songList(id.removePrefix("VL"), 0)
    else -> notFound()
}

/** A continuation: [parts] are what [token] packed. */
private fun Session.more(parts: List<String>): JsonObject = when (parts[0]) {
    "home" -> home(parts[1].toInt())
    "songs" -> songList(parts[1], parts[2].toInt())
    "search" -> filtered(parts[3], parts[1].toInt(), parts[2].toInt())
    else -> invalid()
}

private fun Session.home(pageIndex: Int): JsonObject {
    val newest = catalogue.albums.maxBy { it.year }
    val shelves = if (pageIndex == 0) {
        listOf(
            carousel("Quick picks", catalogue.songs.filter { it.albumId != newest.id && it.videoId !in state.disliked }.map { standIn.songRow(it) }),
            carousel("Albums for you", catalogue.albums.map(standIn::albumCard)),
        )
    } else {
        listOf(
            carousel("Artists you might like", catalogue.artists.map(standIn::artistCard)),
            carousel("Featured playlists", state.playlists.values.filter { it.privacy == "PUBLIC" }.map { playlistCard(it) }),
        )
    }
    // Home has just two pages: page 0 carries a continuation to page 1, and page 1 carries none.
    // YouTube Music keeps offering further shelves as the client scrolls.
    val next = token("home", 1).takeIf { pageIndex == 0 }
    return if (pageIndex == 0) page(shelves, next)
    else wrap("continuationContents", wrap("sectionListContinuation", buildJsonObject { put("contents", JsonArray(shelves)) }))
}

private fun Session.newReleases(): JsonObject {
    val albums = catalogue.albums.sortedByDescending { it.year }
    return page(listOf(
        grid("New albums & singles", albums.map(standIn::albumCard)),
        carousel("New songs", catalogue.songs.filter { it.albumId == albums.first().id }.map(standIn::songCard)),
    ))
}

private fun Session.moods() = page(listOf(grid("Moods & moments", catalogue.moods.map {
    wrap("musicNavigationButtonRenderer", buildJsonObject {
        put("buttonText", text(it.title))
        put("clickCommand", browse("FEmusic_moods_and_genres_category", params = it.params))
    })
})))

private fun Session.moodPage(params: String): JsonObject {
    val mood = catalogue.moods.firstOrNull { it.params == params } ?: notFound()
    val songs = mood.songs.mapNotNull { catalogue.song(it) }
    return page(
        listOf(
            carousel("${mood.title} songs", songs.map(standIn::songCard)),
            carousel("${mood.title} albums", songs.map { standIn.albumOf(it) }.distinct().map(standIn::albumCard)),
        ),
        header = wrap("musicHeaderRenderer", buildJsonObject { put("title", text(mood.title)) }),
    )
}

private fun Session.libraryPlaylists(): List<JsonObject> {
    signedIn()
    val newPlaylist = standIn.card(run("New playlist"), emptyList(), catalogue.albums.first().color,
        wrap("createPlaylistEndpoint", JsonObject(emptyMap())))
    val liked = standIn.card(run("Liked Music", browse("VLLM", "PLAYLIST")), listOf(run("Auto playlist")),
        playlistColor(state.liked), browse("VLLM", "PLAYLIST"))
    val mine = state.playlists.values.filter { state.owns(it) || it.id in state.saved }
    return listOf(newPlaylist, liked) + mine.map { playlistCard(it) }
}

private fun Session.librarySongIds(): List<String> {
    signedIn()
    return (state.liked + state.librarySongs).distinct().filter { it !in state.disliked && catalogue.song(it) != null }
}

private fun Session.libraryAlbums() =
    (catalogue.albums.filter { it.playlistId in state.saved } + librarySongIds().map { standIn.albumOf(catalogue.song(it)!!) }).distinct()

private fun Session.libraryArtists() = librarySongIds().map { standIn.artistOf(catalogue.song(it)!!.artistId) }.distinct()

/** The entries of a song list: a playlist, the liked list, an album or artist list, or the library's songs. */
private fun Session.entries(listId: String): List<InnertubeState.Entry> {
    val owned = state.playlists[listId]?.entries
    val album = catalogue.album(listId)
    val ids = when {
        owned != null -> return owned
        listId == "LM" -> { signedIn(); state.liked }
        listId == "FEmusic_liked_videos" -> librarySongIds()
        album != null -> catalogue.songs.filter { it.albumId == album.id }.map { it.videoId }
        listId.startsWith("OLAK5uy_UC") -> catalogue.songs.filter { "OLAK5uy_" + it.artistId == listId }.map { it.videoId }.ifEmpty { notFound() }
        else -> notFound()
    }
    return ids.map { InnertubeState.Entry(it, sha1(listId + it).take(16).uppercase()) }
}

/** A page of a song list from [offset]: the first page whole, later ones as appended continuation items. */
private fun Session.songList(listId: String, offset: Int): JsonObject {
    val entries = entries(listId)
    val rows = entries.drop(offset).take(PAGE).mapNotNull { e -> catalogue.song(e.videoId)?.let { standIn.songRow(it, e.setVideoId) } } +
        listOfNotNull(continuationItem(token("songs", listId, offset + PAGE)).takeIf { entries.size > offset + PAGE })
    if (offset > 0) {
        return buildJsonObject {
            putJsonArray("onResponseReceivedActions") {
                add(wrap("appendContinuationItemsAction", buildJsonObject { put("continuationItems", JsonArray(rows)) }))
            }
        }
    }
    if (listId == "FEmusic_liked_videos") return page(listOf(shelf(null, rows)))
    val playlist = state.playlists[listId]
    val ids = entries.map { it.videoId }
    val title = playlist?.title ?: if (listId == "LM") "Liked Music" else catalogue.album(listId)?.title ?: "${standIn.artistOf(listId.removePrefix("OLAK5uy_")).name} songs"
    val owner = playlist?.owner ?: if (listId == "LM") account?.name else null
    val own = playlist != null && account != null && state.owns(playlist)
    val header = standIn.header(title, "Playlist$DOT${ids.size} songs", owner?.let { run(it) }, playlistColor(ids),
        if (playlist == null || own) emptyList() else listOf(saveButton(listId, listId in state.saved && account != null)))
    val suggestions = catalogue.songs.filter { it.videoId !in ids }.take(3).map { standIn.songRow(it) }
    return twoColumn(
        if (own) wrap("musicEditablePlaylistDetailHeaderRenderer", buildJsonObject {
            put("header", header)
        }) else header,
        listOfNotNull(
            wrap("musicPlaylistShelfRenderer", buildJsonObject { put("playlistId", listId); put("contents", JsonArray(rows)) }),
            shelf("Suggestions", suggestions).takeIf { own && suggestions.isNotEmpty() },
        ),
    )
}

private fun Session.album(album: Catalogue.Album): JsonObject {
    val artist = standIn.artistOf(album.artistId)
    val saved = account != null && (album.playlistId in state.saved)
    val header = standIn.header(album.title, "Album$DOT${album.year}", standIn.artistRun(artist.id), album.color, listOf(saveButton(album.playlistId, saved)))
    val tracks = catalogue.songs.filter { it.albumId == album.id }.map { standIn.songRow(it, inAlbum = true) }
    val others = catalogue.albums.filter { it.artistId == artist.id && it != album }.map(standIn::albumCard)
    return twoColumn(header, listOfNotNull(shelf(null, tracks), others.takeIf { it.isNotEmpty() }?.let { carousel("More from ${artist.name}", it) }))
}

private fun Session.artist(artist: Catalogue.Artist): JsonObject {
    val songs = catalogue.songs.filter { it.artistId == artist.id }
    val albums = catalogue.albums.filter { it.artistId == artist.id }
    val about = "${artist.name} makes ${songs.map { it.genre }.distinct().joinToString(" and ")} music: ${songs.size} songs on ${albums.size} albums."
    val all = browse("VLOLAK5uy_${artist.id}", "PLAYLIST")
    val header = wrap("musicImmersiveHeaderRenderer", buildJsonObject {
        put("title", text(artist.name))
        put("thumbnail", standIn.thumbnail(artist.color))
        put("description", text(about))
        putJsonObject("subscriptionButton") {
            putJsonObject("subscribeButtonRenderer") {
                put("channelId", artist.id)
                // The subscribe button always reports not subscribed, for signed-in requests too,
                // and no route changes it. YouTube Music shows whether the account actually
                // subscribes to the channel.
                put("subscribed", false)
                put("subscriberCountText", text(artist.subscribers.substringBefore(' ')))
                put("longSubscriberCountText", text(artist.subscribers))
            }
        }
    })
    return page(
        listOfNotNull(
            wrap("musicShelfRenderer", buildJsonObject {
                put("title", runs(run("Top songs", all)))
                put("contents", JsonArray(songs.take(PAGE - 1).map { standIn.songRow(it) }))
                put("bottomEndpoint", all)
            }),
            carousel("Albums", albums.map(standIn::albumCard)),
            catalogue.artists.filter { it != artist }.takeIf { it.isNotEmpty() }?.let { carousel("Fans might also like", it.map(standIn::artistCard)) },
            wrap("musicDescriptionShelfRenderer", buildJsonObject { put("header", text("About")); put("description", text(about)) }),
        ),
        header = header,
    )
}

// ---- Search ----

/** The search category a filter's params select (1 songs, 2 videos, 3 albums, 4 artists, 5 playlists). */
private fun category(params: String): Int {
    val bytes = runCatching { Base64.getDecoder().decode(java.net.URLDecoder.decode(params, "UTF-8")) }.getOrElse { invalid() }
    if (bytes.size < 7 || bytes[0] != 0x12.toByte() || bytes[2] != 0x8A.toByte()) invalid()
    return bytes[5].toInt() shr 3
}

/** Every row of [category] matching all words of [query]. */
private fun Session.matches(query: String, category: Int): List<JsonObject> {
    val asked = words(query)
    fun hit(vararg texts: String) = asked.isNotEmpty() && texts.flatMap(::words).containsAll(asked)
    return when (category) {
        1 -> catalogue.songs.filter { hit(it.title, standIn.artistOf(it.artistId).name, standIn.albumOf(it).title) }
            .map { standIn.songRow(it, label = "Song") }
        3 -> catalogue.albums.filter { hit(it.title, standIn.artistOf(it.artistId).name) }
            .map { standIn.browseRow(it.id, "ALBUM", it.title, "Album$DOT${standIn.artistOf(it.artistId).name}$DOT${it.year}", it.color) }
        4 -> catalogue.artists.filter { hit(it.name) }.map { standIn.browseRow(it.id, "ARTIST", it.name, "Artist$DOT${it.subscribers}", it.color) }
        5 -> state.playlists.values.filter { it.privacy == "PUBLIC" && hit(it.title, it.owner) }
            .map { standIn.browseRow("VL${it.id}", "PLAYLIST", it.title, "Playlist$DOT${it.owner}", playlistColor(it.entries.map { e -> e.videoId })) }
        else -> emptyList()
    }
}

private fun Session.search(query: String, params: String?): JsonObject {
    if (params != null) return filtered(query, category(params), 0)
    val asked = words(query)
    val artist = catalogue.artists.firstOrNull { words(it.name).containsAll(asked) && asked.isNotEmpty() }
    val song = catalogue.songs.firstOrNull { words(it.title).containsAll(asked) && asked.isNotEmpty() }
    val top = when {
        artist != null -> wrap("musicCardShelfRenderer", buildJsonObject {
            put("thumbnail", standIn.thumbnail(artist.color))
            put("title", runs(standIn.artistRun(artist.id)))
            put("subtitle", runs(run("Artist"), run(DOT), run(artist.subscribers)))
        })
        song != null -> wrap("musicCardShelfRenderer", buildJsonObject {
            put("thumbnail", standIn.thumbnail(standIn.albumOf(song).color))
            put("title", runs(run(song.title, watch(song.videoId))))
            put("subtitle", runs(run("Song"), run(DOT), standIn.artistRun(song.artistId), run(DOT), run(duration(song.seconds))))
        })
        else -> null
    }
    val shelves = listOf(1 to "Songs", 3 to "Albums", 4 to "Artists", 5 to "Community playlists").mapNotNull { (category, title) ->
        matches(query, category).take(3).takeIf { it.isNotEmpty() }?.let { shelf(title, it) }
    }
    return buildJsonObject {
        put("contents", wrap("tabbedSearchResultsRenderer", buildJsonObject {
            put("tabs", tabs(sections(listOfNotNull(top) + shelves)))
        }))
    }
}

/** One page of a filtered search from [offset]; later pages come as a musicShelfContinuation. */
private fun Session.filtered(query: String, category: Int, offset: Int): JsonObject {
    if (category !in 1..5) invalid()
    val rows = matches(query, category)
    val next = token("search", category, offset + PAGE, query).takeIf { rows.size > offset + PAGE }
    val page = rows.drop(offset).take(PAGE)
    if (offset > 0) {
        return wrap("continuationContents", wrap("musicShelfContinuation", buildJsonObject {
            put("contents", JsonArray(page))
            next?.let { putJsonArray("continuations") { add(wrap("nextContinuationData", buildJsonObject { put("continuation", it) })) } }
        }))
    }
    return buildJsonObject {
        put("contents", wrap("tabbedSearchResultsRenderer", buildJsonObject { put("tabs", tabs(sections(listOf(shelf(null, page, next))))) }))
    }
}

private fun Session.suggestions(input: String): JsonObject {
    val typed = input.trim().lowercase()
    val names = (catalogue.songs.map { it.title } + catalogue.artists.map { it.name } + catalogue.albums.map { it.title }).map { it.lowercase() }
    val found = names.filter { name -> typed.isNotEmpty() && (name.startsWith(typed) || words(name).any { it.startsWith(typed) }) }.distinct().take(7)
    return buildJsonObject {
        putJsonArray("contents") {
            add(wrap("searchSuggestionsSectionRenderer", buildJsonObject {
                put("contents", JsonArray(found.map { name ->
                    wrap("searchSuggestionRenderer", buildJsonObject {
                        put("suggestion", text(name))
                        putJsonObject("navigationEndpoint") { putJsonObject("searchEndpoint") { put("query", name) } }
                    })
                }))
            }))
        }
    }
}

// ---- Watch queue and player ----

private fun Session.next(videoId: String): JsonObject {
    val song = catalogue.song(videoId) ?: notFound()
    val playlistId = body.str("playlistId") ?: "RDAMVM$videoId"
    // Up next is every other catalogue song not in the shared disliked set. Songs of the same
    // genre come first, then songs by the same artist, then the rest. Catalogue order holds within
    // each group, since sortedBy is stable. YouTube Music's radio picks its queue by
    // recommendation rather than listing the whole catalogue.
    val others = catalogue.songs.filter { it != song && it.videoId !in state.disliked }
        .sortedBy { if (it.genre == song.genre) 0 else if (it.artistId == song.artistId) 1 else 2 }
    val status = when {
        account == null -> "INDIFFERENT"
        videoId in state.liked -> "LIKE"
        videoId in state.disliked -> "DISLIKE"
        else -> "INDIFFERENT"
    }
    val panel = (listOf(song) + others).map { s ->
        val album = standIn.albumOf(s)
        wrap("playlistPanelVideoRenderer", buildJsonObject {
            put("title", text(s.title))
            put("longBylineText", runs(standIn.artistRun(s.artistId), run(DOT), standIn.albumRun(album), run(DOT), run(album.year)))
            put("thumbnail", standIn.thumbnails(album.color))
            put("lengthText", text(duration(s.seconds)))
            put("videoId", s.videoId)
            put("navigationEndpoint", watch(s.videoId, playlistId))
            putJsonObject("menu") {
                putJsonObject("menuRenderer") {
                    putJsonArray("items") {
                        add(wrap("menuNavigationItemRenderer", buildJsonObject { put("text", text("Go to album")); put("navigationEndpoint", browse(album.id, "ALBUM")) }))
                        add(wrap("menuNavigationItemRenderer", buildJsonObject { put("text", text("Go to artist")); put("navigationEndpoint", browse(s.artistId, "ARTIST")) }))
                        if (account != null) add(wrap("toggleMenuServiceItemRenderer", buildJsonObject {
                            put("defaultText", text("Add to library"))
                            putJsonObject("defaultServiceEndpoint") { putJsonObject("feedbackEndpoint") { put("feedbackToken", token("add", s.videoId)) } }
                            put("toggledText", text("Remove from library"))
                            putJsonObject("toggledServiceEndpoint") { putJsonObject("feedbackEndpoint") { put("feedbackToken", token("remove", s.videoId)) } }
                        }))
                    }
                }
            }
        })
    }
    return buildJsonObject {
        put("contents", wrap("singleColumnMusicWatchNextResultsRenderer", wrap("tabbedRenderer", wrap("watchNextTabbedResultsRenderer", buildJsonObject {
            put("tabs", tabs(wrap("musicQueueRenderer", wrap("content", wrap("playlistPanelRenderer", buildJsonObject {
                put("title", "Mix – ${song.title}")
                put("playlistId", playlistId)
                put("contents", JsonArray(panel))
            })))))
        }))))
        putJsonObject("playerOverlays") {
            putJsonObject("playerOverlayRenderer") {
                putJsonArray("actions") {
                    add(wrap("likeButtonRenderer", buildJsonObject {
                        putJsonObject("target") { put("videoId", videoId) }
                        put("likeStatus", status)
                    }))
                }
            }
        }
    }
}

private class AudioFormat(val itag: Int, val mime: String, val bitrate: Int, val quality: String)

/** The audio formats the player offers for every song: Opus in WebM and AAC in MP4 at several bitrates. */
private val AUDIO_FORMATS = listOf(
    AudioFormat(251, "audio/webm; codecs=\"opus\"", 160_000, "AUDIO_QUALITY_MEDIUM"),
    AudioFormat(250, "audio/webm; codecs=\"opus\"", 70_000, "AUDIO_QUALITY_LOW"),
    AudioFormat(249, "audio/webm; codecs=\"opus\"", 50_000, "AUDIO_QUALITY_LOW"),
    AudioFormat(140, "audio/mp4; codecs=\"mp4a.40.2\"", 130_000, "AUDIO_QUALITY_MEDIUM"),
    AudioFormat(139, "audio/mp4; codecs=\"mp4a.40.5\"", 48_000, "AUDIO_QUALITY_LOW"),
)

private fun Session.player(videoId: String): JsonObject {
    val song = catalogue.song(videoId)
        ?: return buildJsonObject { putJsonObject("playabilityStatus") { put("status", "ERROR"); put("reason", "Video unavailable") } }
    /**
     * History is written here, when a signed-in request asks for the player, and the video moves
     * to the front of the list. YouTube records a watch only when the client reports playback
     * through the tracking URLs its player reply carries, and this reply carries none.
     */
    if (account != null) {
        state.history.remove(videoId)
        state.history.add(0, videoId)
    }
    return buildJsonObject {
        putJsonObject("playabilityStatus") { put("status", "OK") }
        putJsonObject("streamingData") {
            putJsonArray("adaptiveFormats") {
                AUDIO_FORMATS.forEach { f ->
                    addJsonObject {
                        put("itag", f.itag)
                        put("url", "${standIn.baseUrl}/media/audio/$videoId/${f.itag}")
                        put("mimeType", f.mime)
                        put("bitrate", f.bitrate)
                        // averageBitrate is a fixed nine tenths of the nominal rate, so itag 251's
                        // 160000 gives 144000. YouTube reports the measured average of the actual
                        // file.
                        put("averageBitrate", f.bitrate * 9 / 10)
                        put("audioQuality", f.quality)
                    }
                }
            }
        }
        putJsonObject("videoDetails") {
            put("videoId", videoId)
            put("title", song.title)
            put("lengthSeconds", song.seconds.toString())
            put("author", standIn.artistOf(song.artistId).name)
        }
    }
}

// ---- Edits ----

private fun Session.like(action: String): JsonObject {
    signedIn()
    val videoId = body.str("target", "videoId")
    val playlistId = body.str("target", "playlistId")
    when {
        videoId != null -> {
            catalogue.song(videoId) ?: notFound()
            state.liked.remove(videoId)
            state.disliked.remove(videoId)
            if (action == "like") state.liked.add(0, videoId)
            if (action == "dislike") state.disliked += videoId
        }
        playlistId != null -> {
            if (state.playlists[playlistId] == null && catalogue.album(playlistId) == null) notFound()
            when (action) {
                "like" -> state.saved += playlistId
                "removelike" -> state.saved -= playlistId
                else -> invalid()
            }
        }
        else -> invalid()
    }
    return JsonObject(emptyMap())
}

private fun Session.ownPlaylist(): InnertubeState.Playlist {
    signedIn()
    val playlist = state.playlists[body.str("playlistId")?.removePrefix("VL") ?: invalid()] ?: notFound()
    if (!state.owns(playlist)) refuse(403, "PERMISSION_DENIED", "The caller does not have permission")
    return playlist
}

private fun Session.createPlaylist(): JsonObject {
    signedIn()
    val title = body.str("title")?.takeIf { it.isNotBlank() } ?: invalid()
    val privacy = body.str("privacyStatus")?.takeIf { it in setOf("PUBLIC", "UNLISTED", "PRIVATE") } ?: invalid()
    val videoIds = (body["videoIds"] as? JsonArray).orEmpty().map { it.str() ?: invalid() }
    if (videoIds.any { catalogue.song(it) == null }) invalid()
    val playlist = state.newPlaylist(title, privacy)
    videoIds.forEach { playlist.entries += InnertubeState.Entry(it, state.setVideoId()) }
    return buildJsonObject { put("playlistId", playlist.id) }
}

private fun Session.deletePlaylist(): JsonObject {
    state.playlists.remove(ownPlaylist().id)
    return JsonObject(emptyMap())
}

private fun Session.editPlaylist(): JsonObject {
    val playlist = ownPlaylist()
    val added = buildJsonArray {
        (body["actions"] as? JsonArray ?: invalid()).forEach { action ->
            when (action.str("action")) {
                "ACTION_SET_PLAYLIST_NAME" -> playlist.title = action.str("playlistName")?.takeIf { it.isNotBlank() } ?: invalid()
                "ACTION_ADD_VIDEO" -> {
                    val videoId = action.str("addedVideoId")?.takeIf { catalogue.song(it) != null } ?: invalid()
                    if (action.str("dedupeOption") == "DEDUPE_OPTION_SKIP" && playlist.entries.any { it.videoId == videoId }) return@forEach
                    val entry = InnertubeState.Entry(videoId, state.setVideoId()).also { playlist.entries += it }
                    add(wrap("playlistEditVideoAddedResultData", buildJsonObject { put("videoId", videoId); put("setVideoId", entry.setVideoId) }))
                }
                "ACTION_REMOVE_VIDEO" -> if (!playlist.entries.removeIf { it.setVideoId == action.str("setVideoId") && it.videoId == action.str("removedVideoId") }) invalid()
                else -> invalid()
            }
        }
    }
    return buildJsonObject {
        put("status", "STATUS_SUCCEEDED")
        put("playlistEditResults", added)
    }
}

private fun Session.feedback(): JsonObject {
    signedIn()
    val tokens = (body["feedbackTokens"] as? JsonArray ?: invalid()).map { untoken(it.str() ?: invalid()) }
    tokens.forEach { (action, videoId) ->
        catalogue.song(videoId) ?: invalid()
        when (action) {
            "add" -> state.librarySongs += videoId
            "remove" -> state.librarySongs -= videoId
            else -> invalid()
        }
    }
    return buildJsonObject { put("feedbackResponses", JsonArray(tokens.map { buildJsonObject { put("isProcessed", true) } })) }
}

// ---- Accounts ----

private fun StandIn.accountPhoto(id: String) = thumbnails("%06X".format(id.hashCode() and 0xFFFFFF))

private fun Session.accountMenu(): JsonObject {
    val account = account ?: return buildJsonObject {
        putJsonArray("actions") { addJsonObject { putJsonObject("openPopupAction") { putJsonObject("popup") { putJsonObject("multiPageMenuRenderer") { } } } } }
    }
    val header = wrap("activeAccountHeaderRenderer", buildJsonObject {
        put("accountName", text(brand?.name ?: account.name))
        put("email", text(account.email))
        put("channelHandle", text(brand?.handle ?: account.handle))
        // The photo is an artwork tile whose colour is the low 24 bits of the id's hashCode,
        // written as six hex digits. It is not the account's or channel's own picture, as YouTube
        // returns.
        put("accountPhoto", standIn.accountPhoto(brand?.pageId ?: account.channelId))
    })
    return buildJsonObject {
        putJsonArray("actions") {
            addJsonObject {
                putJsonObject("openPopupAction") {
                    putJsonObject("popup") { putJsonObject("multiPageMenuRenderer") { put("header", header) } }
                    put("popupType", "DROPDOWN")
                }
            }
        }
    }
}

/** The account's channels (its own and its brands), as accounts_list and the switcher list them. */
private fun Session.accountSections(): JsonObject {
    val account = signedIn()
    fun item(name: String, handle: String, photoId: String, pageId: String?) = wrap("accountItem", buildJsonObject {
        put("accountName", text(name))
        put("accountPhoto", standIn.accountPhoto(photoId))
        put("isSelected", brand?.pageId == pageId)
        put("channelHandle", text(handle))
        putJsonObject("serviceEndpoint") {
            putJsonObject("selectActiveIdentityEndpoint") {
                putJsonArray("supportedTokens") {
                    pageId?.let { addJsonObject { putJsonObject("pageIdToken") { put("pageId", it) } } }
                }
            }
        }
    })
    val items = listOf(item(account.name, account.handle, account.channelId, null)) +
        account.brands.map { item(it.name, it.handle, it.pageId, it.pageId) }
    return wrap("accountSectionListRenderer", buildJsonObject {
        putJsonArray("contents") { add(wrap("accountItemSectionRenderer", buildJsonObject { put("contents", JsonArray(items)) })) }
    })
}
