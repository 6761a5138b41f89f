/*
 * Shows the full player for a MediaController, whose getters are not Compose state. A tick counter
 * bumped on every player event batch rebuilds the queue snapshot and restarts a position poller.
 * That poller feeds the seek bar and the lyrics. In the art box, artwork or lyrics fade out as the
 * queue layer slides up, both driven by queueSlide (0 is collapsed, 1 is open). An outer vertical
 * drag pulls the whole screen down and dismisses it. SeekBar and rememberArtworkMesh are helpers
 * for the slider and for loading the artwork bitmap.
 */
package com.music.bitchord.ui.player

import androidx.compose.animation.core.*
import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.*
import androidx.compose.material.icons.*
import androidx.compose.material.icons.automirrored.rounded.*
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.pointer.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import androidx.media3.common.*
import androidx.media3.session.*
import coil3.*
import coil3.request.*
import com.music.bitchord.R
import com.music.bitchord.data.sources.*
import com.music.bitchord.playback.*
import com.music.bitchord.ui.*
import com.music.bitchord.ui.components.*
import com.music.bitchord.ui.haptics.*
import com.music.bitchord.ui.theme.BitChordTheme
import kotlinx.coroutines.*

/**
 * The full-screen player of [controller]'s current item: artwork on its mesh, title, seek bar,
 * transport and volume, with the lyrics (loaded through [viewModel]) or the queue in the art box.
 * Pulling the art box up opens the queue; pulling it down, or the arrow, calls [onDismiss].
 */
@Composable
fun FullPlayer(controller: MediaController?, viewModel: MainViewModel, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // Nothing is drawn without a controller.
    val c = controller ?: return
    // Used as a remember and effect key so that player changes, which Compose cannot observe,
    // recompose and recompute.
    var tick by remember { mutableIntStateOf(0) }
    DisposableEffect(c) {
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) { tick++ }
        }
        c.addListener(listener)
        // The listener is removed when the controller changes or the player leaves composition.
        onDispose { c.removeListener(listener) }
    }
    val queue = remember(c, tick) { (0 until c.mediaItemCount).map { c.getMediaItemAt(it).toSong() } }
    val index = c.currentMediaItemIndex
    // Nothing is drawn when the current index lies outside the snapshot, for example when the
    // queue is empty.
    val song = queue.getOrNull(index) ?: return
    val clock = remember { mutableLongStateOf(0L) }
    // The position is sampled at least once per restart, then every 100 ms only while playing.
    // When paused, the loop stops after one sample until the next player event restarts it.
    LaunchedEffect(c, tick) {
        do {
            clock.longValue = c.currentPosition
            delay(100)
        } while (c.isPlaying)
    }
    // Lyrics providers match on the listed length; the stream's own is the fallback.
    val lyricsDuration = TrackMatcher.secondsOf(song.durationText)?.times(1_000L) ?: c.duration.coerceAtLeast(0L)
    // Lyrics are reloaded only when the song or the length changes.
    LaunchedEffect(song.videoId, lyricsDuration) { viewModel.loadLyricsFor(song, lyricsDuration) }
    val lyrics by viewModel.lyrics.collectAsStateWithLifecycle()
    val lyricsChecked by viewModel.lyricsChecked.collectAsStateWithLifecycle()
    val lyricsSource by viewModel.lyricsSource.collectAsStateWithLifecycle()
    val mesh = rememberArtworkMesh(song.thumbnailUrl)

    val lyricsOpen = remember { mutableStateOf(false) }
    val queueOpen = remember { mutableStateOf(false) }
    val queueSlide = remember { mutableFloatStateOf(0f) }
    val queueDragging = remember { mutableStateOf(false) }
    // A counter bumped on every release; its change restarts the settle animation even when the
    // target is unchanged.
    val queueReleased = remember { mutableIntStateOf(0) }
    // The column's coordinates and the art box's top and bottom in root are recorded for
    // queueDragHandler.
    val dismissBandSpace = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val dismissBandTop = remember { mutableFloatStateOf(0f) }
    val dismissBandBottom = remember { mutableFloatStateOf(0f) }
    val haptics = rememberHaptics()
    // Animates from wherever a drag left the slide to 1 when the queue is open, else to 0.
    LaunchedEffect(queueReleased.intValue) {
        animate(queueSlide.floatValue, if (queueOpen.value) 1f else 0f) { value, _ -> queueSlide.floatValue = value }
    }
    // Flips the queue and bumps the counter, so buttons and the header tap animate like a released
    // drag.
    val toggleQueue = {
        queueOpen.value = !queueOpen.value
        queueReleased.intValue += 1
    }
    // The gesture block below is never restarted, so it reads the latest onDismiss through this
    // state.
    val dismiss by rememberUpdatedState(onDismiss)
    val dismissOffset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // The player is always drawn in the dark theme.
    BitChordTheme(darkTheme = true) {
        Box(
            modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Only downward pulls count, because the offset is clamped at 0. On release
                    // past a fifth of the height, 400 px of 2000, dismiss is called; the offset
                    // always animates back to 0.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (dismissOffset.value > size.height / 5f) dismiss()
                            scope.launch { dismissOffset.animateTo(0f) }
                        },
                        onDragCancel = { scope.launch { dismissOffset.animateTo(0f) } },
                    ) { change, dy ->
                        change.consume()
                        scope.launch { dismissOffset.snapTo((dismissOffset.value + dy).coerceAtLeast(0f)) }
                    }
                },
        ) {
            Box(Modifier.fillMaxSize().graphicsLayer { translationY = dismissOffset.value }) {
                MeshBackground(mesh, Modifier.fillMaxSize())
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .onGloballyPositioned { dismissBandSpace.value = it }
                        .pointerInput(Unit, queueDragHandler(queueSlide, dismissBandSpace, queueOpen, lyricsOpen, dismissBandTop, dismissBandBottom, queueDragging, haptics, queueReleased))
                        .padding(horizontal = PAGE_GUTTER),
                ) {
                    Box(Modifier.fillMaxWidth().height(ART_BOX_TOP_PAD), contentAlignment = Alignment.Center) {
                        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterStart)) {
                            Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.close))
                        }
                        Text(stringResource(R.string.now_playing), style = MaterialTheme.typography.titleSmall)
                    }
                    BoxWithConstraints(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .clipToBounds()
                            .onGloballyPositioned { box ->
                                box.boundsInRoot().let {
                                    dismissBandTop.floatValue = it.top
                                    dismissBandBottom.floatValue = it.bottom
                                }
                            },
                    ) {
                        // This is the distance the queue layer moves when collapsed, leaving only
                        // its header at the bottom. With a 400.dp box and a 56.dp header, that is
                        // 344.dp in pixels.
                        val collapsedSlide = with(LocalDensity.current) { (maxHeight - HEADER_HEIGHT).toPx() }
                        // The bottom padding keeps the art clear of the collapsed header, and
                        // alpha fades it out as the queue opens.
                        Box(
                            Modifier.fillMaxSize().padding(bottom = HEADER_HEIGHT).graphicsLayer { alpha = 1f - queueSlide.floatValue },
                            contentAlignment = Alignment.Center,
                        ) {
                            // A local copy lets the null check smart-cast.
                            val lines = lyrics
                            // When lyrics are closed the artwork shows, and nothing until it
                            // loads. When lyrics are open, they show if present, then a "none
                            // found" message once checked, else a spinner while loading.
                            when {
                                !lyricsOpen.value -> mesh?.let {
                                    Image(it.image, song.title, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop)
                                }
                                lines != null -> LyricsPanel(
                                    lines, lyricsSource?.let { stringResource(R.string.lyrics_by, it.label) }, clock, c::seekTo, Modifier.fillMaxSize(),
                                )
                                lyricsChecked -> Text(stringResource(R.string.no_lyrics_found))
                                else -> CircularProgressIndicator()
                            }
                        }
                        // At slide 0 the layer is pushed down by collapsedSlide, and clipToBounds
                        // hides all but the header; at 1 it sits at the top.
                        Column(Modifier.fillMaxSize().graphicsLayer { translationY = (1f - queueSlide.floatValue) * collapsedSlide }) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .height(HEADER_HEIGHT)
                                    .clickable(onClick = toggleQueue)
                                    .then(
                                        if (!queueOpen.value) Modifier else Modifier.pointerInput(collapsedSlide) {
                                            detectVerticalDragGestures(onDragEnd = {
                                                queueOpen.value = queueSlide.floatValue > 0.5f
                                                queueReleased.intValue++
                                            }) { change, dy ->
                                                change.consume()
                                                // Dragging down gives a positive dy, which lowers
                                                // the slide, and dividing by collapsedSlide maps the
                                                // full travel to 1. With 344 px, a 172 px pull from
                                                // open gives 0.5; release keeps the queue open only
                                                // above 0.5.
                                                queueSlide.floatValue = (queueSlide.floatValue - dy / collapsedSlide).coerceIn(0f, 1f)
                                            }
                                        },
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(stringResource(R.string.up_next), style = MaterialTheme.typography.titleMedium)
                            }
                            // The autoplay start is recomputed on each player event; jumping seeks
                            // to the item's default position.
                            InlineQueue(
                                queue, index, remember(c, tick) { c.autoplaySectionStart() },
                                { c.seekToDefaultPosition(it) }, c::removeMediaItem, c::moveMediaItem,
                                Modifier.weight(1f).graphicsLayer { alpha = queueSlide.floatValue },
                            )
                        }
                    }
                    MarqueeText(song.title, MaterialTheme.typography.headlineSmall, Modifier.fillMaxWidth().padding(top = 16.dp))
                    Text(song.artist, Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    SeekBar(c, clock)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                        // The haptic is played before the player action.
                        IconButton(onClick = { haptics.play(Haptic.SkipPrevious); c.seekToPrevious() }) {
                            Icon(Icons.Rounded.SkipPrevious, stringResource(R.string.widget_previous), Modifier.size(36.dp))
                        }
                        // isPlaying is read at click time to choose both the haptic and the
                        // action.
                        IconButton(onClick = {
                            haptics.play(if (c.isPlaying) Haptic.Pause else Haptic.Resume)
                            if (c.isPlaying) c.pause() else c.play()
                        }, Modifier.size(72.dp)) {
                            // The icon shows the state at the last recomposition, which each
                            // player event triggers through tick.
                            if (c.isPlaying) {
                                Icon(Icons.Rounded.Pause, stringResource(R.string.pause), Modifier.size(56.dp))
                            } else {
                                Icon(Icons.Rounded.PlayArrow, stringResource(R.string.play), Modifier.size(56.dp))
                            }
                        }
                        IconButton(onClick = { haptics.play(Haptic.SkipNext); c.seekToNext() }) {
                            Icon(Icons.Rounded.SkipNext, stringResource(R.string.widget_next), Modifier.size(36.dp))
                        }
                    }
                    VolumeSlider(Modifier.fillMaxWidth())
                    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        // The lyrics toggle switches only what the art box shows.
                        IconToggleButton(lyricsOpen.value, { lyricsOpen.value = it }) {
                            Icon(Icons.Rounded.Lyrics, stringResource(if (lyricsOpen.value) R.string.close_lyrics else R.string.synced_lyrics))
                        }
                        IconToggleButton(queueOpen.value, { toggleQueue() }) {
                            Icon(Icons.AutoMirrored.Rounded.QueueMusic, stringResource(R.string.queue))
                        }
                    }
                }
            }
        }
    }
}

/** Position and length of the playing item; dragging seeks when let go. */
@Composable
private fun SeekBar(player: Player, clock: LongState) {
    // Clamped to at least 1 ms so the fraction never divides by zero; with an unknown length the
    // thumb clamps to the end.
    val duration = player.duration.coerceAtLeast(1L)
    // Holds the thumb fraction during a drag; while it is null, the polled clock drives the
    // slider.
    var seeking by remember { mutableStateOf<Float?>(null) }
    val position = seeking ?: (clock.longValue / duration.toFloat()).coerceIn(0f, 1f)
    // The seek happens only on release. A 0.25 fraction of 240000 ms seeks to 60000 ms, and the
    // drag value is then cleared.
    Slider(
        value = position,
        onValueChange = { seeking = it },
        onValueChangeFinished = {
            seeking?.let { player.seekTo((it * duration).toLong()) }
            seeking = null
        },
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Minutes and zero-padded seconds, so 75000 ms gives "1:15".
        val time = { ms: Long -> "%d:%02d".format(ms / 60_000, ms / 1_000 % 60) }
        // The left label follows the thumb while dragging.
        Text(time((position * duration).toLong()), style = MaterialTheme.typography.labelSmall)
        // The right label uses the raw length clamped to 0, so an unknown length shows 0:00.
        Text(time(player.duration.coerceAtLeast(0L)), style = MaterialTheme.typography.labelSmall)
    }
}

/** The artwork at [url] read into a bitmap for the art box and the mesh; null until it has loaded. */
@Composable
private fun rememberArtworkMesh(url: String?): ArtworkMesh? {
    val context = LocalContext.current
    // Keyed on the url, so a new url clears the old mesh until its image loads.
    var mesh by remember(url) { mutableStateOf<ArtworkMesh?>(null) }
    LaunchedEffect(url) {
        if (url == null) return@LaunchedEffect
        // allowHardware(false) asks for a software bitmap, whose pixels can be read, unlike a
        // hardware one.
        val request = ImageRequest.Builder(context).data(url).size(512).allowHardware(false).build()
        // A failed load has no image and leaves the mesh null.
        SingletonImageLoader.get(context).execute(request).image?.let { mesh = ArtworkMesh(it.toBitmap().asImageBitmap()) }
    }
    return mesh
}
