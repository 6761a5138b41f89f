package com.music.bitchord.ui.player

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.music.bitchord.R
import com.music.bitchord.data.lyrics.Genius
import com.music.bitchord.data.lyrics.LyricLine
import com.music.bitchord.ui.icons.BitChordIcons
import kotlin.math.abs

/**
 * Item content of the lyrics list, indexed into [items]: section headers for unsynced lyrics,
 * instrumental gaps and lyric lines with their backing vocals.
 */
class LyricsItemContent(
    private val items: List<LyricLine>,
    private val isSynced: Boolean,
    private val onSeekToLine: (LyricLine) -> Unit,
    private val glowing: Boolean,
    private val activeLine: State<Int>,
    private val alsoActive: State<Int>,
    private val reduceDynamicBlur: State<Boolean>,
    private val lyricsBlur: State<Boolean>,
    private val browsing: MutableState<Boolean>,
    private val clock: MutableLongState,
) {

    /**
     * Draws exactly one of: a section header, a music note, a lyric line with optional backing
     * vocals, or a 14 dp spacer. When activeLine is below 0, every synced line has distance 0, so
     * each gets alpha 0.45 and no blur.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this throws.
        val line = items[index]
        // Section headers are recognised only in unsynced lyrics. In synced lyrics the same
        // bracketed text falls through and is drawn as an ordinary line.
        if (!isSynced && Genius.isSectionHeader(line.text)) {
            // Only one leading bracket and one trailing bracket are removed before trimming, so
            // "[Chorus]" becomes "Chorus", and then "CHORUS" when drawn.
            val label = line.text.removePrefix("[").removeSuffix("]").trim()
            // The first header gets 6 dp of top padding instead of 24 dp, so the list does not
            // open with a large empty band.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = if (index == 0) 6.dp else 24.dp, end = 0.dp, bottom = 8.dp)
                    .padding(horizontal = GLOW_ROOM),
            ) {
                // The pill wraps its label rather than filling the row; only the outer column
                // takes the full width.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White.copy(alpha = 0.14f))
                        .padding(horizontal = 11.dp, vertical = 4.dp),
                ) {
                    // Uppercased only when drawn, so "[verse 1]" shows as "VERSE 1".
                    Text(
                        text = label.uppercase(),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.3.sp,
                        ),
                        color = Color.White.copy(alpha = 0.9f),
                    )
                }
            }
            // Returning here keeps a header from also being drawn as a lyric line or a gap.
            return
        }
        // ── line / gap ──
        // Unsynced gaps are plain spacing; everything else is drawn as a line or a music note.
        if (isSynced || !line.isGap) {
            // Distance from the active line; 0 while no line is active.
            val distance = if (activeLine.value < 0) 0 else index - activeLine.value
            // Lines above and below the active line use the same offset. Only the sign of distance
            // chooses which fade curve applies.
            val offset = abs(distance)
            // Two lines can be active at once through alsoActive. Requiring isSynced means
            // unsynced lyrics never highlight, even when an active index is set.
            val active = isSynced && (index == activeLine.value || index == alsoActive.value)
            // Synced lines blur with their distance from the active line, unless blur is off or the user browses.
            val blurDp by animateDpAsState(
                targetValue = if (isSynced && !reduceDynamicBlur.value && lyricsBlur.value && !browsing.value && !active) {
                    (offset * 1.6f).coerceAtMost(7f).dp
                } else {
                    // Active lines, browsing, unsynced lyrics and either blur setting turned off
                    // all give a sharp line. Otherwise blur grows 1.6 dp per line of offset:
                    // offset 3 gives 4.8 dp, and from offset 5 it stays capped at 7 dp.
                    0.dp
                },
                label = "lyricBlur",
            )
            // Unsynced lyrics hold one solid, readable level; synced lines fade with their distance
            // (floor 0.3 above the active line, 0.12 below it).
            val lineAlpha by animateFloatAsState(
                targetValue = when {
                    // This check comes before the active check, so unsynced lines keep 0.95
                    // whatever the active index holds.
                    !isSynced -> 0.95f
                    // This check comes before browsing, so an active line stays fully opaque while
                    // the user browses.
                    active -> 1.0f
                    // Worked numbers: three lines below the active one gives 0.45 − 0.27 = 0.18.
                    // Five lines above gives 0.55 − 0.25 = 0.30, which is already the floor.
                    browsing.value -> if (distance < 0) {
                        (0.55f - offset * 0.05f).coerceAtLeast(0.3f)
                    } else {
                        (0.45f - offset * 0.09f).coerceAtLeast(0.12f)
                    }
                    else -> if (distance < 0) {
                        (0.55f - offset * 0.05f).coerceAtLeast(0.3f)
                    } else {
                        (0.45f - offset * 0.09f).coerceAtLeast(0.12f)
                    }
                },
                label = "lyricAlpha",
            )
            // A synced gap is drawn as a music note: a tappable line like any other, with the same
            // blur and opacity.
            if (line.isGap) {
                // The active note grows from 26 dp to 34 dp, animated the same way as the other
                // line properties.
                val noteSize by animateDpAsState(
                    targetValue = if (active) 34.dp else 26.dp,
                    label = "noteSize",
                )
                // Padding comes after clip and clickable, so the GLOW_ROOM margin is part of the
                // tap target and the rounded clip.
                Icon(
                    imageVector = BitChordIcons.musicNote,
                    contentDescription = stringResource(R.string.instrumental),
                    tint = Color.White.copy(alpha = lineAlpha),
                    modifier = Modifier
                        .blur(radius = blurDp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = isSynced) { onSeekToLine(line) }
                        .semantics { selected = active }
                        .padding(GLOW_ROOM)
                        .size(noteSize),
                )
            } else {
            // Synced lyrics use the larger headline size, which is also the base for the
            // backing-vocal style below.
            val mainStyle = if (isSynced) {
                // Only size and line height are overridden here. The backing style inherits
                // everything else from this style, weight included.
                MaterialTheme.typography.headlineLarge.copy(
                    fontSize = 27.sp,
                    lineHeight = 33.sp,
                )
            } else {
                // Unsynced lyrics are smaller and SemiBold, to suit reading as static text.
                MaterialTheme.typography.headlineMedium.copy(
                    fontSize = 23.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 31.sp,
                )
            }
            // Whole-line measure: the active line sits ~4% larger (spring).
            val lineScale by animateFloatAsState(
                targetValue = if (active) 1.04f else 1.0f,
                label = "lyricScale",
            )
            // The active line glows while `glowing` is set, fading in and out over 420 ms.
            val wordGlow by animateFloatAsState(
                targetValue = if (active && glowing) 0.62f else 0f,
                animationSpec = tween(durationMillis = 420),
                label = "lyricGlow",
            )
            // The whole line is one tap target that seeks to it; only synced lyrics can be tapped.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        // Scaling in the layer leaves the measured size unchanged, so neighbouring
                        // lines do not move. The growth spreads from the centre, which is the
                        // default transform origin.
                        scaleX = lineScale
                        // Scaling both axes by the same factor keeps the text proportions while
                        // the active line grows.
                        scaleY = lineScale
                        // The group fade covers the main line and its backing vocals together.
                        alpha = lineAlpha
                    }
                    .blur(radius = blurDp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(enabled = isSynced) { onSeekToLine(line) }
                    .semantics { selected = active },
            ) {
                // Only the main voice receives the glow strength and the GLOW_ROOM margin. The
                // backing line is given 0f and 0.dp.
                PanelVoice(line, clock, mainStyle, active, browsing.value, wordGlow, GLOW_ROOM, Modifier.fillMaxWidth())
                // Backing vocals: a smaller, dimmed secondary line without its brackets and without glow.
                line.background?.let { bg ->
                    PanelVoice(
                        withoutBracketPunctuation(bg),
                        clock,
                        mainStyle.copy(fontSize = BACKING_FONT_SIZE, lineHeight = BACKING_LINE_HEIGHT),
                        active,
                        browsing.value,
                        0f,
                        0.dp,
                        Modifier
                            .fillMaxWidth()
                            .padding(start = GLOW_ROOM, end = GLOW_ROOM, bottom = GLOW_ROOM)
                            .graphicsLayer { alpha = 0.8f },
                    )
                }
            }
            }
        } else {
            // An unsynced gap takes up a fixed 14 dp of space and has no icon and no tap action.
            Spacer(Modifier.height(14.dp))
        }
    }
}
