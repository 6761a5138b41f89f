/*
 * Builds the app's whole screen and connects it to playback. The shell holds one MediaController
 * to PlaybackService for as long as it is shown, and mirrors the controller's current song,
 * playing and buffering flags into Compose state through a player listener. Screens get callbacks
 * that either go to the controller through the package's play helpers or change the view model's
 * detail stack. A pending notification request or music link is handled once the controller exists
 * and is then cleared. The layout is a row: the tab content with the tab bar over it, plus a
 * docked player on wide screens. The full player, the settings pages and the song-actions sheet
 * are drawn above that row.
 */
package com.music.bitchord

import android.app.Activity
import android.content.ComponentName
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import coil3.ImageLoader
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.kyant.backdrop.backdrops.layerBackdrop
import com.music.bitchord.data.Http
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.MusicLink
import com.music.bitchord.playback.PlaybackService
import com.music.bitchord.playback.PlayerDeepLink
import com.music.bitchord.playback.getFromAutoplay
import com.music.bitchord.playback.toSong
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.BottomTab
import com.music.bitchord.ui.components.GlassNavBar
import com.music.bitchord.ui.components.LocalLiquidGlassEnabled
import com.music.bitchord.ui.components.MiniPlayer
import com.music.bitchord.ui.components.SongActionsSheet
import com.music.bitchord.ui.components.backdrop.backdrops.LayerBackdrop
import com.music.bitchord.ui.components.floatingtabbar.rememberFloatingTabBarScrollConnection
import com.music.bitchord.ui.player.FullPlayer
import com.music.bitchord.ui.screens.DetailScreen
import com.music.bitchord.ui.screens.ExploreScreen
import com.music.bitchord.ui.screens.HomeScreen
import com.music.bitchord.ui.screens.LibraryScreen
import com.music.bitchord.ui.screens.LocalMusicScreen
import com.music.bitchord.ui.screens.SettingsSheet
import com.music.bitchord.ui.screens.SourcesScreen
import com.music.bitchord.ui.screens.DiscordScreen
import com.music.bitchord.ui.replay.ReplayScreen
import com.music.bitchord.ui.screens.MoodGenreScreen
import com.music.bitchord.ui.screens.SearchScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** From this width on the player is docked beside the content instead of opening over it. */
private val DOCKED_PLAYER_MIN_WIDTH = 840.dp

/** The docked player's width. */
private val DOCKED_PLAYER_WIDTH = 400.dp

/** The full-screen pages the settings open. */
private enum class SettingsPage { NONE, DISCORD, SOURCES, REPLAY }

/** The tab indices, in the tab bar's order; search is the standalone last tab. */
private const val TAB_HOME = 0
/**
 * Each index matches the position of its BottomTab in the tabs list below and a branch of the when
 * over selectedTab.
 */
private const val TAB_EXPLORE = 1
private const val TAB_LIBRARY = 2
private const val TAB_LOCAL = 3
private const val TAB_SEARCH = 4

/**
 * The app's shell: the tabs behind the glass tab bar with its now-playing pill (a mini player when
 * liquid glass is off), the detail-page stack, the full player (docked beside the content on wide
 * screens, opening over it otherwise) and the sheets. It owns the MediaController connected to the
 * PlaybackService and routes the screens' play and queue callbacks to it. [appBackdrop] records the
 * content for the glass; [screenWidth] picks the layout.
 */
@Composable
fun BitChordApp(darkTheme: Boolean, screenWidth: Dp, appBackdrop: LayerBackdrop) {
    val context = LocalContext.current
    // Coil loads every image through the shared OkHttp client, so Http's endpoint-override
    // interceptor applies to artwork too.
    setSingletonImageLoaderFactory { ctx ->
        ImageLoader.Builder(ctx).components { add(OkHttpNetworkFetcherFactory(callFactory = { Http.okHttp })) }.build()
    }
    // Throws if the view tree has no ViewModelStoreOwner; ViewModelProvider then gives this
    // owner's single MainViewModel, kept across recompositions.
    val owner = checkNotNull(LocalView.current.findViewTreeViewModelStoreOwner())
    val viewModel = remember(owner) { ViewModelProvider(owner)[MainViewModel::class.java] }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // The bars' icons follow the app's theme, which may differ from the system's.
    LaunchedEffect(darkTheme, view) {
        (view.context as? Activity)?.window?.let { window ->
            WindowCompat.getInsetsController(window, view).run {
                // Light bars draw dark icons, so they are set only when the app's theme is light.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    // The controller, connected for as long as the shell is shown.
    var controller by remember { mutableStateOf<MediaController?>(null) }
    // Keyed on the context, so the controller is built once; a new context tears down the old
    // connection before reconnecting.
    LaunchedEffect(context) {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        try {
            // A failed connection leaves the controller null rather than crashing;
            // awaitCancellation keeps the coroutine suspended so the finally block runs only when
            // the effect leaves composition.
            controller = runCatching { future.await() }.getOrNull()
            awaitCancellation()
        } finally {
            controller = null
            // Releasing the future also releases the controller it produced, so the session is not
            // left connected after the shell goes away.
            MediaController.releaseFuture(future)
        }
    }
    var currentSong by remember { mutableStateOf<Song?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // Re-keyed on the controller, so the listener is moved whenever the connection appears or
    // drops; with no controller, sync resets all three values to null or false.
    DisposableEffect(controller) {
        val c = controller
        val sync = {
            currentSong = c?.currentMediaItem?.toSong()
            isPlaying = c?.isPlaying == true
            isLoading = c != null && c.playWhenReady && c.playbackState == Player.STATE_BUFFERING
        }
        val listener = object : Player.Listener {
            // onEvents runs once per batch of player changes, so the three values are read
            // together after each batch.
            override fun onEvents(player: Player, events: Player.Events) = sync()
        }
        // Runs once at once, so the state matches a controller that was already playing before the
        // listener is added.
        sync()
        c?.addListener(listener)
        onDispose { c?.removeListener(listener) }
    }

    // State the root-package actions read and write.
    val showNowPlaying = remember { mutableStateOf(false) }
    // Bumped by every play path in this shell; startRadio also takes its own number from it and
    // passes both to startRadioPlayback.
    val playRequestGeneration = remember { mutableIntStateOf(0) }
    val activeRadioSeed = remember { mutableStateOf<Pair<String, String>?>(null) }
    val switchingAudioVersion = remember { mutableStateOf(false) }
    val convertedFromVideo = remember { mutableStateOf<Song?>(null) }
    val convertedAudioId = remember { mutableStateOf<String?>(null) }
    // Docking needs a wide screen and a song: at 900dp with a song the player sits beside the
    // content; at 600dp, or with nothing loaded, it does not.
    val playerDocked = screenWidth >= DOCKED_PLAYER_MIN_WIDTH && currentSong != null

    // Only the tab survives configuration changes and process recreation; the other UI flags
    // reset.
    var selectedTab by rememberSaveable { mutableIntStateOf(TAB_HOME) }
    var actionsFor by remember { mutableStateOf<Song?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    var settingsPage by remember { mutableStateOf(SettingsPage.NONE) }
    val detailStack by viewModel.detailStack.collectAsStateWithLifecycle()
    val moodGenre by viewModel.moodGenre.collectAsStateWithLifecycle()
    val liquidGlass = LocalLiquidGlassEnabled.current

    // The generation is bumped before the queue is replaced.
    val playSongs: (List<Song>, Int) -> Unit = { songs, index ->
        playRequestGeneration.intValue++
        playSongList(controller, songs, index, playerDocked, showNowPlaying)
    }
    val openActions: (Song) -> Unit = { actionsFor = it }
    // Passes playSongs along, so any playback the helper starts through it also bumps the
    // generation.
    val swipeSong: (Song) -> Unit = { queueSongsOrPlay(controller, playSongs, listOf(it), false, context) }
    // A song card plays on its own (autoplay fills the queue after it); any other card opens its page.
    val openItem: (ShelfItem) -> Unit = { item ->
        val videoId = item.videoId
        if (videoId != null) {
            // A song card replaces the queue with that one song; a card with neither a video id
            // nor a browse id does nothing.
            playRequestGeneration.intValue++
            playSong(controller, Song(videoId, item.title, item.subtitle, item.thumbnailUrl), playerDocked, showNowPlaying)
        } else if (item.browseId != null) {
            viewModel.openPage(item.browseId, item.title, item.subtitle, item.thumbnailUrl)
        }
    }
    // Only song cards have actions; a long press on a page card is ignored.
    val itemActions: (ShelfItem) -> Unit = { item ->
        item.videoId?.let { actionsFor = Song(it, item.title, item.subtitle, item.thumbnailUrl) }
    }
    val startRadio: (Song) -> Unit = { song ->
        controller?.let { c ->
            val request = ++playRequestGeneration.intValue
            // Takes a snapshot at tap time of the queue items that autoplay did not add, as their
            // ids in queue order: a queue of A (manual), B (autoplay), C (manual) gives [A, C].
            val manualQueue = (0 until c.mediaItemCount).map { c.getMediaItemAt(it) }.filterNot { it.getFromAutoplay() }.map { it.mediaId }
            // The radio fetch runs in the shell's scope, so it is cancelled if the shell leaves
            // composition.
            scope.launch {
                startRadioPlayback(song, request, context, c, manualQueue, playerDocked, playRequestGeneration, activeRadioSeed, showNowPlaying)
            }
        }
    }
    // The index of the current item is read at tap time, before the coroutine runs.
    val switchVersion: (Song) -> Unit = { song ->
        controller?.let { c ->
            scope.launch { switchAudioVersion(song, c, c.currentMediaItemIndex, switchingAudioVersion, convertedFromVideo, convertedAudioId) }
        }
    }

    // The notification's "open the player" and a YouTube link the app was opened with.
    val openPlayer by PlayerDeepLink.pending.collectAsStateWithLifecycle()
    LaunchedEffect(openPlayer) {
        // A docked player is already visible, so there the request turns the overlay off instead
        // of on.
        if (openPlayer) showNowPlaying.value = !playerDocked
        // Cleared on every run, including the first one, when nothing is pending.
        PlayerDeepLink.handled()
    }
    val link by MusicLink.pending.collectAsStateWithLifecycle()
    LaunchedEffect(link, controller) {
        // Keyed on the controller as well, so a link that arrives before the connection stays
        // pending and is handled once the controller appears.
        val c = controller ?: return@LaunchedEffect
        when (val target = link ?: return@LaunchedEffect) {
            is MusicLink.Target.Play -> {
                // The link names only the id; its radio carries the song's details (none: the link can't be opened).
                val song = YtMusicRepository.radio(target.videoId).getOrNull()?.firstOrNull { it.videoId == target.videoId }
                // playSong and the toast run on the main thread, where the controller and Toast
                // are used.
                withContext(Dispatchers.Main) {
                    song?.let { playSong(c, it, playerDocked, showNowPlaying) } ?: Toast.makeText(context, R.string.couldnt_open_link, Toast.LENGTH_SHORT).show()
                }
            }
            is MusicLink.Target.Open -> viewModel.openPage(target.browseId, "", "", null)
            is MusicLink.Target.Unsupported -> Toast.makeText(context, R.string.couldnt_open_link, Toast.LENGTH_SHORT).show()
        }
        // Cleared whatever the outcome, so a failed or unsupported link is not retried.
        MusicLink.handled()
    }

    val tabs = listOf(
        BottomTab(stringResource(R.string.listen_now), Icons.Rounded.PlayCircle),
        BottomTab(stringResource(R.string.explore), Icons.Rounded.GridView),
        BottomTab(stringResource(R.string.library), Icons.Rounded.LibraryMusic),
        BottomTab(stringResource(R.string.local_music), Icons.Rounded.Smartphone),
        BottomTab(stringResource(R.string.search), Icons.Rounded.Search),
    )
    // The same connection is attached to the content's nested scroll and passed to GlassNavBar,
    // which links scrolling to the bar.
    val scrollConnection = rememberFloatingTabBarScrollConnection()
    // The separate mini player is shown only when liquid glass is off; with glass on, the song
    // goes into the tab bar's pill.
    val showMiniPlayer = !liquidGlass && !playerDocked && currentSong != null
    // Bottom padding is the navigation bar inset plus room for the overlays: with a 24dp inset it
    // is 184dp with the mini player and 120dp without.
    val contentPadding = PaddingValues(
        bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + if (showMiniPlayer) 160.dp else 96.dp,
    )

    Row(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // The backdrop records only this content, so the glass bar and pill drawn over it can
            // sample it.
            Box(Modifier.fillMaxSize().layerBackdrop(appBackdrop).nestedScroll(scrollConnection)) {
                when (selectedTab) {
                    TAB_HOME -> HomeScreen(
                        viewModel = viewModel,
                        onLoad = LoadHomeAction(viewModel),
                        onLoadMore = LoadMoreHomeAction(viewModel),
                        onItemClick = openItem,
                        onItemLongPress = itemActions,
                        onOpenSettings = { showSettings = true },
                        contentPadding = contentPadding,
                    )
                    // A chosen mood or genre replaces the explore screen within the tab;
                    // closeMoodGenre clears it and returns to the explore screen.
                    TAB_EXPLORE -> if (moodGenre == null) {
                        ExploreScreen(viewModel, LoadExploreAction(viewModel), OpenMoodGenreAction(viewModel), contentPadding)
                    } else {
                        MoodGenreScreen(viewModel, viewModel::closeMoodGenre, openItem, itemActions, contentPadding)
                    }
                    TAB_LIBRARY -> LibraryScreen(viewModel, playSongs, openActions, swipeSong)
                    TAB_LOCAL -> LocalMusicScreen(viewModel, currentSong, isPlaying, playSongs, openActions, swipeSong, contentPadding)
                    TAB_SEARCH -> SearchScreen(viewModel, playSongs, openActions, swipeSong)
                }
                // Only the top page of the stack is drawn, over the tab, with an opaque background
                // so the tab does not show through.
                detailStack.lastOrNull()?.let { page ->
                    // Composed after the tab, so back closes the page before the tab's own pages.
                    BackHandler { viewModel.popDetail() }
                    DetailScreen(
                        viewModel = viewModel,
                        page = page,
                        currentSong = currentSong,
                        isPlaying = isPlaying,
                        onBack = viewModel::popDetail,
                        onPlaySongs = playSongs,
                        onSongActions = openActions,
                        onSongSwipe = swipeSong,
                        modifier = Modifier.background(MaterialTheme.colorScheme.background),
                    )
                }
            }
            // Stacked from the bottom, so the mini player sits above the tab bar.
            Column(Modifier.align(Alignment.BottomCenter)) {
                val song = currentSong
                if (showMiniPlayer && song != null) {
                    MiniPlayer(
                        song = song,
                        isPlaying = isPlaying,
                        isLoading = isLoading,
                        onPlayPause = { controller?.run { if (isPlaying) pause() else play() } },
                        onNext = { controller?.seekToNext() },
                        onExpand = { showNowPlaying.value = true },
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                GlassNavBar(
                    tabs = tabs,
                    selectedIndex = selectedTab,
                    onTabSelected = { selectedTab = it },
                    scrollConnection = scrollConnection,
                    song = if (liquidGlass && !playerDocked) song else null,
                    isPlaying = isPlaying,
                    isLoading = isLoading,
                    onPlayPause = { controller?.run { if (isPlaying) pause() else play() } },
                    onNext = { controller?.seekToNext() },
                    onExpand = { showNowPlaying.value = true },
                )
            }
        }
        // The docked player is the row's second child, fixed at 400dp, while the content takes the
        // rest of the width.
        if (playerDocked) {
            FullPlayer(controller, viewModel, onDismiss = { showNowPlaying.value = false }, Modifier.width(DOCKED_PLAYER_WIDTH).fillMaxHeight())
        }
    }
    // Slides by its own full height, so it enters from and leaves through the bottom edge. It
    // never shows while docked or with no song.
    AnimatedVisibility(
        visible = showNowPlaying.value && !playerDocked && currentSong != null,
        enter = slideInVertically { it },
        exit = slideOutVertically { it },
    ) {
        // Composed only while the overlay is visible, so back closes the player first.
        BackHandler { showNowPlaying.value = false }
        FullPlayer(controller, viewModel, onDismiss = { showNowPlaying.value = false }, Modifier.fillMaxSize())
    }

    if (showSettings) {
        SettingsSheet(
            currentSong = currentSong,
            onOpenDiscord = { showSettings = false; settingsPage = SettingsPage.DISCORD },
            onOpenSources = { showSettings = false; settingsPage = SettingsPage.SOURCES },
            onOpenReplay = { showSettings = false; settingsPage = SettingsPage.REPLAY },
            onDismiss = { showSettings = false },
        )
    }
    // Drawn after the sheet and the player, so the page covers everything else.
    if (settingsPage != SettingsPage.NONE) {
        // A page opened from the settings goes back to them.
        val back = { settingsPage = SettingsPage.NONE; showSettings = true }
        // Back from a page reopens the settings sheet instead of closing both.
        BackHandler(onBack = back)
        when (settingsPage) {
            SettingsPage.DISCORD -> DiscordScreen(onBack = back)
            SettingsPage.SOURCES -> SourcesScreen(onBack = back)
            SettingsPage.REPLAY -> ReplayScreen(onClose = back)
            SettingsPage.NONE -> Unit
        }
    }

    // The sheet stays open until its onDismiss clears actionsFor.
    actionsFor?.let { song ->
        SongActionsSheet(
            viewModel = viewModel,
            song = song,
            onDismiss = { actionsFor = null },
            onPlayNext = { playNext(controller, it) },
            onAddToQueue = { addToQueue(controller, it) },
            onStartRadio = startRadio,
            onSwitchAudioVersion = switchVersion,
        )
    }
}
