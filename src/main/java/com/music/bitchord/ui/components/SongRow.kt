/*
 * Draws one song in a list and the title-with-badge line it uses. SongRow stacks two layers in a
 * Box: a coloured reveal layer underneath and the row content on top. The row content slides right
 * by a remembered pixel offset that horizontal drags feed. Letting go past the trigger fires
 * onSwipe, and either way the row animates back to rest. The downloaded mark reads the shared
 * saved collection from Downloads, so every row recomposes when that collection changes.
 * ExplicitSongTitle draws the title here and can also be used on its own.
 */
package com.music.bitchord.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.music.bitchord.R
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.artworkAt
import com.music.bitchord.download.Downloads
import kotlinx.coroutines.launch

/** How far a row must be swiped to fire its swipe action. */
private val SWIPE_TRIGGER = 72.dp

/**
 * One song in a list: artwork (or [trackNumber]), title and artist, a downloaded mark (in
 * [downloadedTint], when given and the song is saved) and a more button. Tap plays, long-press
 * and the more button open the song's actions, swiping right fires [onSwipe]. The current song's
 * title is drawn in [accentColor], with a level meter while [isPlaying].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SongRow(
    song: Song,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    onMoreClick: (() -> Unit)? = null,
    onSwipe: (() -> Unit)? = null,
    containerColor: Color = Color.Unspecified,
    trackNumber: Int? = null,
    secondaryColor: Color = Color.Unspecified,
    downloadedTint: Color? = null,
    isCurrent: Boolean = false,
    isPlaying: Boolean = false,
    accentColor: Color = Color.Unspecified,
    isSelected: Boolean = false,
) {
    // Unspecified colours fall back to theme roles, so callers pass only the colours they
    // override.
    val accent = accentColor.takeOrElse { MaterialTheme.colorScheme.primary }
    val secondary = secondaryColor.takeOrElse { MaterialTheme.colorScheme.onSurfaceVariant }
    val saved by Downloads.saved.collectAsStateWithLifecycle()
    // A null downloadedTint turns the mark off, so a saved song shows no icon unless the caller
    // gives a tint.
    val downloaded = downloadedTint != null && song.videoId in saved
    val scope = rememberCoroutineScope()
    // The swipe offset is in pixels, starts at 0 and survives recomposition; it moves both the row
    // content and the reveal layer's visibility.
    val swipe = remember { Animatable(0f) }
    // The threshold is converted with the current density; at density 2.0, 72.dp becomes 144 px.
    val trigger = with(LocalDensity.current) { SWIPE_TRIGGER.toPx() }
    // Without a swipe action no draggable is attached, so horizontal drags reach outer handlers.
    val swipeModifier = if (onSwipe == null) {
        Modifier
    } else {
        // Each drag delta snaps the offset, clamped to 0..1.5×trigger. Left swipes do nothing, and
        // right swipes stop at 108.dp. On release with a 144 px trigger, 150 px fires onSwipe and
        // 100 px does not; both then spring back to 0.
        Modifier.draggable(
            state = rememberDraggableState { dx -> scope.launch { swipe.snapTo((swipe.value + dx).coerceIn(0f, trigger * 1.5f)) } },
            orientation = Orientation.Horizontal,
            onDragStopped = {
                if (swipe.value >= trigger) onSwipe()
                swipe.animateTo(0f)
            },
        )
    }
    // The Box stacks its children in order, so the reveal layer is drawn under the row.
    Box(modifier.fillMaxWidth().then(swipeModifier)) {
        // The reveal layer is composed only while the row is moved, and it is uncovered as the row
        // slides right.
        if (onSwipe != null && swipe.value > 0f) {
            Box(Modifier.matchParentSize().background(accent), contentAlignment = Alignment.CenterStart) {
                Icon(
                    Icons.AutoMirrored.Rounded.QueueMusic,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.padding(start = PAGE_GUTTER),
                )
            }
        }
        // graphicsLayer translation moves only the drawing, not the layout, so the row keeps its
        // slot while it slides.
        Row(
            modifier = Modifier
                .graphicsLayer { translationX = swipe.value }
                .background(
                    when {
                        // Selection takes priority over containerColor and uses a 12% accent tint.
                        isSelected -> accent.copy(alpha = 0.12f)
                        containerColor.isSpecified -> containerColor
                        else -> MaterialTheme.colorScheme.background
                    },
                )
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .fillMaxWidth()
                .padding(start = PAGE_GUTTER, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 48.dp slot shows either the track number or the artwork, with overlays
            // drawn on top.
            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                if (trackNumber != null) {
                    Text(trackNumber.toString(), style = MaterialTheme.typography.bodyLarge, color = if (isCurrent) accent else secondary)
                } else {
                    AsyncImage(
                        model = artworkAt(song, 144),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
                    )
                }
                // Both flags are needed, so a paused current song shows only the accent title,
                // with no meter.
                if (isCurrent && isPlaying) {
                    Box(Modifier.matchParentSize().clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.35f)))
                    Icon(Icons.Rounded.GraphicEq, contentDescription = stringResource(R.string.now_playing), tint = Color.White)
                }
                // The check badge is 18.dp with 9.dp corners, a white circle pinned to the
                // bottom-end corner.
                if (isSelected) {
                    Icon(
                        Icons.Rounded.CheckCircle,
                        contentDescription = stringResource(R.string.selected),
                        tint = accent,
                        modifier = Modifier.align(Alignment.BottomEnd).size(18.dp).background(Color.White, RoundedCornerShape(9.dp)),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column only the width left over, so long text ellipsizes
            // instead of pushing the icons off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ExplicitSongTitle(
                    song,
                    MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                    if (isCurrent) accent else MaterialTheme.colorScheme.onBackground,
                )
                // listOfNotNull drops whichever part is null. With both parts the line reads "A ·
                // 3:45"; without a duration it reads just "A".
                Text(
                    text = listOfNotNull(song.artist, song.durationText).joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium,
                    color = secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (downloaded) {
                Icon(
                    Icons.Rounded.DownloadDone,
                    contentDescription = stringResource(R.string.downloaded),
                    tint = downloadedTint ?: secondary,
                    modifier = Modifier.padding(start = 8.dp).size(16.dp),
                )
            }
            // Without a more button, a spacer keeps the end padding.
            if (onMoreClick != null) {
                IconButton(onClick = onMoreClick) {
                    Icon(Icons.Rounded.MoreHoriz, contentDescription = stringResource(R.string.more), tint = secondary)
                }
            } else {
                Spacer(Modifier.width(12.dp))
            }
        }
    }
}

/** [song]'s title in [style] and [color], followed by an "E" badge when the song is explicit. */
@Composable
fun ExplicitSongTitle(song: Song, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f, fill = false) lets the title shrink and ellipsize to leave room for the
        // badge, but never stretches it, so the badge sits right after the text.
        Text(
            text = song.title,
            style = style,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        if (song.isExplicit) {
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier.size(14.dp).clip(RoundedCornerShape(3.dp)).background(color.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                // The letter is drawn in the background colour on a faded title colour. A 9.sp
                // line height keeps it centred inside the 14.dp box.
                Text("E", color = MaterialTheme.colorScheme.background, fontSize = 9.sp, fontWeight = FontWeight.Bold, style = style.copy(lineHeight = 9.sp))
            }
        }
    }
}
