// Stand-in server for tests and the start command: one local ktor server on 127.0.0.1 (a free port) that
// answers, in their real wire shapes, for every outside host the app talks to. The app's HTTP client sends
// each request here once AppSettings.endpointOverride names this server, with the original host in the
// X-Original-Host header; each service's routes are mounted under that header (see the Route.* files).
package standin

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.Route
import io.ktor.server.routing.header
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.json.Json
import java.io.File

class StandIn(val catalogue: Catalogue = Catalogue.load()) {
    private var server: EmbeddedServer<*, *>? = null
    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val discordState = DiscordState()
    val lastfmState = LastFmState()
    val listenBrainzState = ListenBrainzState()
    val innertubeState = InnertubeState(catalogue)

    fun start(): StandIn {
        val engine = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                innertube(this@StandIn)
                media(this@StandIn)
                otherSource(this@StandIn)
                lyrics(this@StandIn)
                discord(this@StandIn)
                lastfm(this@StandIn)
                listenBrainz(this@StandIn)
                appUpdate(this@StandIn)
                googleAccounts(this@StandIn)
            }
        }
        engine.start(wait = false)
        port = kotlinx.coroutines.runBlocking { engine.engine.resolvedConnectors().first().port }
        server = engine
        return this
    }

    fun stop() {
        server?.stop(100, 500)
        server = null
    }
}

/** Routes that answer only requests whose original host is [host]. */
fun Route.forHost(host: String, build: Route.() -> Unit) = header(ORIGINAL_HOST, host, build)

const val ORIGINAL_HOST = "X-Original-Host"

val standInJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

@kotlinx.serialization.Serializable
data class Catalogue(
    val artists: List<Artist>,
    val albums: List<Album>,
    val songs: List<Song>,
    val playlists: List<Playlist>,
    val moods: List<Mood>,
    val accounts: List<Account>,
    val liked: List<String>,
    val lastfm: LastFm,
    val discord: Discord,
    val listenbrainz: ListenBrainz,
    val release: Release,
) {
    @kotlinx.serialization.Serializable
    data class Artist(val id: String, val name: String, val subscribers: String, val color: String)
    @kotlinx.serialization.Serializable
    data class Album(val id: String, val playlistId: String, val title: String, val artistId: String, val year: String, val color: String)
    /** [lossless]: the other music source (otherSource.kt) holds a lossless copy of the song. */
    @kotlinx.serialization.Serializable
    data class Song(val videoId: String, val title: String, val artistId: String, val albumId: String, val seconds: Int, val explicit: Boolean, val genre: String, val lyrics: Boolean, val lossless: Boolean = false)
    @kotlinx.serialization.Serializable
    data class Playlist(val id: String, val title: String, val owner: String, val songs: List<String>)
    @kotlinx.serialization.Serializable
    data class Mood(val title: String, val params: String, val songs: List<String>)
    @kotlinx.serialization.Serializable
    data class Brand(val name: String, val handle: String, val pageId: String)
    @kotlinx.serialization.Serializable
    data class Account(val name: String, val email: String, val handle: String, val channelId: String, val cookie: String, val brands: List<Brand>)
    @kotlinx.serialization.Serializable
    data class LastFm(val apiKey: String, val secret: String, val user: String, val password: String)
    @kotlinx.serialization.Serializable
    data class Discord(val token: String, val userId: String, val username: String, val globalName: String, val avatar: String)
    @kotlinx.serialization.Serializable
    data class ListenBrainz(val token: String, val user: String)
    @kotlinx.serialization.Serializable
    data class Release(val tag: String, val name: String, val notes: String, val apkSize: Int)

    fun song(videoId: String) = songs.firstOrNull { it.videoId == videoId }
    fun artist(id: String) = artists.firstOrNull { it.id == id }
    fun album(id: String) = albums.firstOrNull { it.id == id || it.playlistId == id }

    companion object {
        fun load(file: File = File("stubs/standin/catalogue.json")): Catalogue =
            standInJson.decodeFromString(serializer(), file.readText())
    }
}
