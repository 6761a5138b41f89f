/*
 * Draws a pill-shaped floating bottom bar on top of FloatingTabBar, with an optional now-playing
 * accessory. GlassNavBar fixes the shape, colors, sizes and zero elevations, then registers every
 * tab: the last one as an icon-only standalone tab and the rest with a label and an icon. When a
 * song is present it also hands over two accessory lambdas, one inline and one expanded, and both
 * draw GlassNowPlaying in a different layout mode. GlassNowPlaying shares one interaction source
 * between its tap-to-expand click and a spring press scale. Its play/pause and skip buttons play a
 * haptic before they forward to the caller's callbacks.
 */
package com.music.bitchord.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.music.bitchord.R
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.artworkAt
import com.music.bitchord.ui.components.floatingtabbar.FloatingTabBar
import com.music.bitchord.ui.components.floatingtabbar.FloatingTabBarDefaults
import com.music.bitchord.ui.components.floatingtabbar.FloatingTabBarScrollConnection
import com.music.bitchord.ui.haptics.Haptic
import com.music.bitchord.ui.haptics.rememberHaptics

/**
 * Builds the tab bar from the caller's tab list and playback state. Tab selection and playback
 * actions are passed straight through to the given callbacks, apart from the haptics added here.
 */
@Composable
fun GlassNavBar(
    tabs: List<BottomTab>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    scrollConnection: FloatingTabBarScrollConnection,
    song: Song?,
    isPlaying: Boolean,
    isLoading: Boolean,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pill shape.
    val barShape = remember { RoundedCornerShape(50) }

    val contentColor = glassContentColor()
    // Unselected tabs use the same glass content color at 65% alpha, so only the selected tab is
    // drawn fully opaque.
    val unselectedColor = contentColor.copy(alpha = 0.65f)

    // One haptics handle is shared by every tab click handler built below.
    val haptics = rememberHaptics()

    // Always calls the latest onTabSelected from the tab click handlers.
    val currentOnTabSelected by rememberUpdatedState(onTabSelected)

    // For an empty list this is -1, but the loop below then runs zero times, so no tab is ever
    // compared against it.
    val lastTabIndex = tabs.lastIndex

    // Glass decoration applied to the now-playing accessory.
    val glassModifier: @Composable () -> Modifier = { Modifier.liquidGlass(barShape) }

    // Padding values come from shared constants: PILL_INSET pads the whole bar and
    // TAB_VERTICAL_PADDING pads each tab vertically.
    val sizes = FloatingTabBarDefaults.sizes(
        tabBarContentPadding = PaddingValues(PILL_INSET),
        tabContentPadding = PaddingValues(vertical = TAB_VERTICAL_PADDING),
    )
    // The first two colors are transparent so the glass decoration shows through, and the third is
    // the glass indicator color at half alpha.
    val colors = FloatingTabBarDefaults.colors(
        Color.Transparent,
        Color.Transparent,
        glassIndicatorColor().copy(alpha = 0.5f),
    )
    // Both elevation values are zero.
    val elevations = FloatingTabBarDefaults.elevations(
        0.dp,
        0.dp,
    )

    // Modifier order matters here: system navigation bar insets are added first, then the
    // horizontal page gutter and the small bottom gap, and only then is the remaining width
    // filled.
    FloatingTabBar(
        selectedIndex,
        scrollConnection,
        modifier
            .navigationBarsPadding()
            .padding(horizontal = PAGE_GUTTER)
            // Small gap below the pill.
            .padding(bottom = 2.dp)
            .fillMaxWidth(),
        glassModifier,
        song?.let {
            // Because of song?.let, this inline accessory is null when no song is loaded. The
            // lambda ignores its second parameter and adds the glass decoration after the modifier
            // it receives.
            @Composable { accessoryModifier, _ ->
                GlassNowPlaying(
                    song = it,
                    isInline = true,
                    isPlaying = isPlaying,
                    isLoading = isLoading,
                    contentColor = contentColor,
                    onPlayPause = onPlayPause,
                    onNext = onNext,
                    onExpand = onExpand,
                    modifier = accessoryModifier.then(glassModifier()),
                )
            }
        },
        song?.let {
            // Expanded accessory, also null without a song. It differs from the inline one only in
            // isInline = false and the full-width stretch.
            @Composable { accessoryModifier, _ ->
                GlassNowPlaying(
                    song = it,
                    isInline = false,
                    isPlaying = isPlaying,
                    isLoading = isLoading,
                    contentColor = contentColor,
                    onPlayPause = onPlayPause,
                    onNext = onNext,
                    onExpand = onExpand,
                    // Stretch the expanded accessory to the full pill width.
                    modifier = accessoryModifier.fillMaxWidth().then(glassModifier()),
                )
            }
        },
        colors,
        sizes = sizes,
        elevations = elevations,
        contentKey = remember(selectedIndex, tabs, contentColor) {
            // The key list changes whenever the selection, the tab list or the content color
            // changes. Keying remember on the same three values means a fresh list is built only
            // in those cases.
            listOf(selectedIndex, tabs, contentColor)
        },
    ) {
        // Each tab's index, color and click handler are computed inside the loop, so every handler
        // captures its own idx and isSelected.
        tabs.forEachIndexed { idx, tab ->
            val isSelected = idx == selectedIndex
            val color = if (isSelected) contentColor else unselectedColor
            // Reading currentOnTabSelected at click time means a click always reaches the newest
            // callback, even after recomposition has passed a different lambda.
            val onClick = {
                // Haptic only when switching tabs; re-tapping the active tab stays silent.
                if (!isSelected) haptics.play(Haptic.Select)
                currentOnTabSelected(idx)
            }

            // Only the final tab is registered as a standalone tab, and it shows just its icon,
            // with no label.
            if (idx == lastTabIndex) {
                standaloneTab(
                    idx,
                    {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = tab.label,
                            modifier = Modifier.size(25.dp),
                            tint = color,
                        )
                    },
                    onClick,
                )
            } else {
                // Every other tab passes a label slot first, then an icon slot, then the click
                // handler.
                tab(
                    idx,
                    {
                        // The top padding keeps the label TAB_ICON_LABEL_GAP away from the icon.
                        // One line with an ellipsis stops long labels from growing the bar.
                        Text(
                            text = tab.label,
                            modifier = Modifier.padding(top = TAB_ICON_LABEL_GAP),
                            color = color,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    },
                    {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = tab.label,
                            modifier = Modifier.size(25.dp),
                            tint = color,
                        )
                    },
                    onClick,
                )
            }
        }
    }
}

/**
 * Draws the now-playing pill. isInline picks the compact variant, which shows only the title and
 * play/pause, while the full variant adds artist and a skip button.
 */
@Composable
private fun GlassNowPlaying(
    song: Song,
    isInline: Boolean,
    isPlaying: Boolean,
    isLoading: Boolean,
    contentColor: Color,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both button handlers below are keyed on this handle, so their remembered lambdas are rebuilt
    // if it changes.
    val haptics = rememberHaptics()
    // Press scale on the whole pill; a tap anywhere on it expands. The
    // Play/Next IconButtons handle their own taps.
    val interactionSource = remember { MutableInteractionSource() }
    // This is true while the Row's clickable is pressed, since both use the same interaction
    // source.
    val isPressed by interactionSource.collectIsPressedAsState()
    // The pill grows to 1.04× while pressed and springs back to 1× on release, with medium-low
    // stiffness.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 1.04f else 1f,
        animationSpec = spring(
            stiffness = Spring.StiffnessMediumLow,
        ),
        label = "accessoryPressScale",
    )
    
    // Size by mode: inline uses 32dp art, 6dp corners, 32dp controls and 24dp icons, while
    // expanded uses 40, 8, 40 and 32dp.
    val artSizeDp = if (isInline) 32.dp else 40.dp
    val artCornerDp = if (isInline) 6.dp else 8.dp
    val controlSizeDp = if (isInline) 32.dp else 40.dp
    val iconSizeDp = if (isInline) 24.dp else 32.dp
    
    // The graphicsLayer comes before the caller's modifier, so the press scale also covers the
    // glass decoration appended to that modifier.
    Box(
        modifier = Modifier.graphicsLayer {
            scaleX = pressScale
            scaleY = pressScale
        }.then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        // indication = null removes the ripple, leaving the scale above as the only press
        // feedback. The padding comes after clickable, so the padded area also counts as part of
        // the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onExpand,
                )
                .padding(
                    horizontal = if (isInline) 8.dp else 12.dp,
                    vertical = if (isInline) 4.dp else 8.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Artwork
            AsyncImage(
                model = artworkAt(song, 160),
                contentDescription = null,
                modifier = Modifier
                    .size(artSizeDp)
                    .clip(RoundedCornerShape(artCornerDp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )

            // The gap is 8dp inline and 10dp expanded.
            Spacer(Modifier.width(if (isInline) 8.dp else 10.dp))

            if (isInline) {
                // Inline shows only the title.
                Text(
                    text = song.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = contentColor,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                // weight(1f) gives the text column all the width left over, which pushes the
                // controls to the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    ExplicitSongTitle(
                        song,
                        MaterialTheme.typography.titleMedium,
                        contentColor,
                    )
                    // The artist line is drawn at 70% alpha so it sits below the title in
                    // emphasis.
                    Text(
                        text = song.artist,
                        style = MaterialTheme.typography.bodyMedium,
                        color = contentColor.copy(alpha = 0.7f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Buttons
            if (isLoading) {
                // The spinner sits in a box the same size as the play button, so switching into or
                // out of loading does not shift the row layout.
                Box(Modifier.size(controlSizeDp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(if (isInline) 18.dp else 22.dp),
                        color = contentColor,
                        strokeWidth = 2.dp,
                    )
                }
            } else {
                // The lambda is keyed on isPlaying, so the haptic always matches the state shown.
                // For example, while playing a tap plays Haptic.Pause and then calls onPlayPause.
                val onTogglePlay = remember(haptics, isPlaying, onPlayPause) {
                    {
                        haptics.play(if (isPlaying) Haptic.Pause else Haptic.Resume)
                        onPlayPause()
                    }
                }
                // The icon and its accessibility text follow isPlaying: Pause with the pause
                // string while playing, PlayArrow with the play string otherwise.
                IconButton(onClick = onTogglePlay, modifier = Modifier.size(controlSizeDp)) {
                    Icon(
                        imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = stringResource(if (isPlaying) R.string.pause else R.string.play),
                        modifier = Modifier.size(iconSizeDp),
                        tint = contentColor,
                    )
                }
            }

            // Skip is only offered in the expanded layout, and it stays visible while loading
            // because it does not depend on isLoading.
            if (!isInline) {
                Spacer(Modifier.width(8.dp))
                // The lambda is rebuilt only when the haptics handle or onNext changes. It plays
                // the skip haptic before calling onNext.
                val onSkip = remember(haptics, onNext) {
                    {
                        haptics.play(Haptic.SkipNext)
                        onNext()
                    }
                }
                IconButton(onClick = onSkip, modifier = Modifier.size(controlSizeDp)) {
                    Icon(
                        imageVector = Icons.Rounded.SkipNext,
                        contentDescription = stringResource(R.string.widget_next),
                        modifier = Modifier.size(iconSizeDp),
                        tint = contentColor,
                    )
                }
            }
        }
    }
}
