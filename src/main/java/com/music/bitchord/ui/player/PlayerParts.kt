/*
 * Shared pieces of the player screen. Thin accessors read and write the Compose state holders the
 * player passes around. A pointer routine drags the collapsed queue open and settles it on
 * release. The artwork's image and its four corner colours draw the blurred background. A one-line
 * text scrolls sideways when it overflows its box. A slider is tied to the system's music-stream
 * volume. The parts share no state of their own; each works only on the state objects and
 * callbacks handed to it.
 */
package com.music.bitchord.ui.player

import android.graphics.*
import android.media.*
import android.os.*
import android.provider.*
import androidx.compose.animation.core.*
import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.*
import androidx.compose.foundation.interaction.*
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.*
import androidx.compose.material.icons.automirrored.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.pointer.*
import androidx.compose.ui.input.pointer.util.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.*
import androidx.compose.ui.unit.*
import com.music.bitchord.data.settings.*
import kotlin.math.*
import kotlinx.coroutines.*

/** The player's header above the art box, and the queue panel's header. */
internal val ART_BOX_TOP_PAD = 56.dp
internal val HEADER_HEIGHT = 56.dp

/**
 * Each of these only reads or writes the value of the holder it extends. The names say which piece
 * of player state a caller means; readDismissBandTop and readDismissBandBottom do the same read on
 * whichever holder they are called on.
 */
internal fun MutableState<Boolean>.readQueueOpen() = value
internal fun MutableState<Boolean>.writeQueueOpen(open: Boolean) { value = open }
internal fun MutableState<Boolean>.readLyricsOpen() = value
internal fun MutableState<Boolean>.writeQueueDragging(dragging: Boolean) { value = dragging }
internal fun MutableState<LayoutCoordinates?>.readDismissBandSpace() = value
internal fun MutableFloatState.readDismissBandTop() = floatValue
internal fun MutableFloatState.readDismissBandBottom() = floatValue
internal fun MutableIntState.readQueueReleased() = intValue
internal fun MutableIntState.writeQueueReleased(count: Int) { intValue = count }
internal fun writeSystemVolume(systemVolume: MutableFloatState, value: Float) { systemVolume.floatValue = value }

/**
 * Pulls the collapsed queue up with the finger from [start]: [queueSlide] goes from 0 to 1 over
 * [collapsedSlide] pixels. A downward drag is left alone (it dismisses the player). On release,
 * [onToggle] says whether the queue ends open: flung up, or past half way without a fling down.
 */
internal suspend fun AwaitPointerEventScope.dragQueueIn(
    start: PointerInputChange,
    collapsedSlide: Float,
    queueSlide: MutableFloatState,
    onDragging: (Boolean) -> Unit,
    onToggle: (Boolean) -> Unit,
) {
    // Finger travel in pixels since the touch began, negative upward; it starts from the over-slop
    // amount so the queue does not jump once the drag begins.
    var moved = 0f
    // The slop counts as crossed only when the lambda consumes the change. A downward move is not
    // consumed, so it never starts this drag. A null result (pointer lifted, or the event consumed
    // by another handler) ends the routine before onDragging is called.
    val drag = awaitVerticalTouchSlopOrCancellation(start.id) { change, over ->
        if (over < 0) {
            change.consume()
            moved = over
        }
    } ?: return
    onDragging(true)
    val tracker = VelocityTracker()
    verticalDrag(drag.id) { change ->
        moved += change.positionChange().y
        // Upward travel as a share of collapsedSlide, clamped. With collapsedSlide 600 px, moved
        // -300 gives 0.5, and moved +40 gives 0.
        queueSlide.floatValue = (-moved / collapsedSlide).coerceIn(0f, 1f)
        // The tracked positions give the release velocity used below.
        tracker.addPosition(change.uptimeMillis, change.position)
        change.consume()
    }
    // Dragging is reported over before the open or closed decision is passed on.
    onDragging(false)
    val velocity = tracker.calculateVelocity().y
    // Velocity is in pixels per second, negative upward. At -1,500 the queue opens. At +500 with a
    // slide of 0.6 it also opens. At +1,200 it closes whatever the slide.
    onToggle(velocity < -1_000f || (velocity < 1_000f && queueSlide.floatValue > 0.5f))
}

/** The four colours of the artwork's corners, sampled from a 2×2 copy. */
internal fun meshPaletteOf(mesh: ArtworkMesh): MeshPalette {
    // Scaling with filtering to 2×2 blends each quadrant into one pixel. The list order is
    // top-left, top-right, bottom-left, bottom-right.
    val corners = Bitmap.createScaledBitmap(mesh.image.asAndroidBitmap(), 2, 2, true)
    return MeshPalette(listOf(corners.getPixel(0, 0), corners.getPixel(1, 0), corners.getPixel(0, 1), corners.getPixel(1, 1)).map(::Color))
}

/** The player's background: the artwork stretched and blurred under a glow from each corner's colour. */
@Composable
internal fun MeshBackground(mesh: ArtworkMesh?, modifier: Modifier) {
    // Sampling runs again only when the mesh object changes, not on each recomposition.
    val palette = remember(mesh) { mesh?.let(::meshPaletteOf) }
    val reduceBlur by AppSettings.reduceDynamicBlur.collectAsState()
    Canvas(if (reduceBlur) modifier else modifier.blur(60.dp)) {
        drawRect(Color(0xFF121216))
        // With no artwork only the dark fill is drawn.
        if (mesh == null || palette == null) return@Canvas
        // The image is stretched to the canvas size whatever its aspect ratio.
        drawImage(mesh.image, dstOffset = IntOffset.Zero, dstSize = IntSize(size.width.toInt(), size.height.toInt()), alpha = 0.45f)
        palette.colors.forEachIndexed { i, color ->
            val corner = Offset(if (i % 2 == 0) 0f else size.width, if (i < 2) 0f else size.height)
            drawRect(Brush.radialGradient(listOf(color.copy(alpha = 0.75f), Color.Transparent), corner, size.maxDimension * 0.75f))
        }
        drawRect(Color.Black.copy(alpha = 0.3f))
    }
}

/** One line of [text] that scrolls sideways now and then when it does not fit, and is centred when it does. */
@Composable
internal fun MarqueeText(text: String, style: TextStyle, modifier: Modifier) {
    val density = LocalDensity.current
    val offsetX = remember { Animatable(0f) }
    var boxWidth by remember { mutableIntStateOf(0) }
    var textWidth by remember { mutableIntStateOf(0) }
    var overflowing by remember { mutableStateOf(false) }
    // The effect restarts whenever the text or either measured width changes. The overflow flag
    // gets travel > 0 through its callback. For example, text 500 px wide in a 320 px box gives a
    // travel of 180.
    LaunchedEffect(text, boxWidth, textWidth) {
        val travel = textWidth - boxWidth
        reportMarqueeOverflow({ overflowing = it }, travel > 0)
        marqueeOffsetLoop(offsetX, travel, density, 2_000L)
    }
    // When the text overflows it starts at the left edge, so the offset is measured from there;
    // when it fits it is centred.
    Box(modifier.clipToBounds().onSizeChanged { boxWidth = it.width }, contentAlignment = if (overflowing) Alignment.CenterStart else Alignment.Center) {
        // Unbounded width lets the text measure its full length past the box, so textWidth is
        // true. clipToBounds hides the overflow, and the graphics-layer translation moves the text
        // without a new layout.
        Text(
            text,
            Modifier
                .wrapContentWidth(Alignment.Start, unbounded = true)
                .onSizeChanged { textWidth = it.width }
                .graphicsLayer { translationX = offsetX.value },
            style = style,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/** The music stream's volume: dragging sets it, and it follows changes made elsewhere (e.g. the buttons). */
@Composable
internal fun VolumeSlider(modifier: Modifier) {
    val context = LocalContext.current
    val audioManager = remember { context.getSystemService(AudioManager::class.java) }
    // Clamped to at least 1, so the fractions below never divide by zero.
    val maxVolume = remember { (audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 1).coerceAtLeast(1) }
    val systemVolume = remember {
        // A fraction in 0..1; level 7 of 15 gives about 0.467.
        mutableFloatStateOf((audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0) / maxVolume.toFloat())
    }
    DisposableEffect(audioManager) {
        // The observer gets the max level and the shared state and runs on the main looper. It is
        // registered for all system settings and their descendants while this composable is shown,
        // and unregistered on dispose.
        val observer = SystemVolumeObserver(audioManager, maxVolume, systemVolume, Handler(Looper.getMainLooper()))
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        onDispose { context.contentResolver.unregisterContentObserver(observer) }
    }
    val volume = remember { Animatable(systemVolume.floatValue) }
    val interactions = remember { MutableInteractionSource() }
    val dragging by interactions.collectIsDraggedAsState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(volume) {
        // Outside changes are animated in only while the thumb is not being dragged, so the thumb
        // does not jump under the finger.
        snapshotFlow { systemVolume.floatValue }.collect { if (!dragging) volume.animateTo(it) }
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Rounded.VolumeDown, null)
        Slider(
            value = volume.value,
            onValueChange = { value ->
                scope.launch { snapVolumeTo(volume, value) }
                audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, (value * maxVolume).roundToInt(), 0)
            },
            modifier = Modifier.weight(1f),
            interactionSource = interactions,
        )
        Icon(Icons.AutoMirrored.Rounded.VolumeUp, null)
    }
}
