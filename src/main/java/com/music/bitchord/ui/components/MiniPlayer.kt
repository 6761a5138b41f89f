/*
 * Lays out one rounded card row: artwork, a weighted title and artist column, a play or pause slot
 * and a skip button. The whole card is clickable to expand, while each IconButton handles its own
 * taps, so pressing one fires only its own callback. Every callback plays a haptic before it calls
 * out.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.music.bitchord.R
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.artworkAt
import com.music.bitchord.ui.haptics.Haptic
import com.music.bitchord.ui.haptics.rememberHaptics

/**
 * The now-playing bar on a plain surface, shown above the tab bar when liquid glass is off: the
 * song, play / pause (a spinner while [isLoading]) and next; a tap elsewhere opens the player.
 */
@Composable
fun MiniPlayer(
    song: Song,
    isPlaying: Boolean,
    isLoading: Boolean,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The haptics handle is remembered, so recompositions reuse the same instance.
    val haptics = rememberHaptics()
    // The same shape is passed to both shadow and clip, so the shadow outline matches the clipped
    // card.
    val shape = RoundedCornerShape(14.dp)
    // The order of the modifiers matters. The gutter padding comes first, so the shadow sits
    // inside the page margins. The shadow comes before clip, so the clip does not cut it off. The
    // clickable comes after clip, so its ripple is bounded by the rounded corners. The inner
    // padding comes last, so the padded area also responds to taps.
    Row(
        modifier = modifier
            .padding(horizontal = PAGE_GUTTER)
            .fillMaxWidth()
            .shadow(6.dp, shape)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .clickable {
                // The expand haptic fires before onExpand, so it plays even if expanding moves
                // this bar out of composition.
                haptics.play(Haptic.Expand)
                onExpand()
            }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The surfaceVariant fill shows in the 40dp slot until the artwork draws, or stays if none
        // loads.
        AsyncImage(
            model = artworkAt(song, 160),
            contentDescription = null,
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives this column only the width left after the fixed-size artwork and
        // buttons, so long text truncates instead of pushing the buttons off the card.
        Column(Modifier.weight(1f)) {
            ExplicitSongTitle(song, MaterialTheme.typography.titleSmall, MaterialTheme.colorScheme.onBackground)
            Text(
                text = song.artist,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // While loading, a 22dp spinner takes the play or pause slot. Its 48dp box matches the
        // touch size an IconButton occupies, so the skip button does not shift when loading starts
        // or ends.
        if (isLoading) {
            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            }
        } else {
            // The haptic is chosen from isPlaying before onPlayPause runs, so it matches the
            // action taken. For example, pressing while playing plays the Pause haptic.
            IconButton(onClick = {
                haptics.play(if (isPlaying) Haptic.Pause else Haptic.Resume)
                onPlayPause()
            }) {
                // The glyph and its description both show what a tap will do: Pause while playing,
                // Play otherwise.
                Icon(
                    imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = stringResource(if (isPlaying) R.string.pause else R.string.play),
                    modifier = Modifier.size(GLYPH_SIZE),
                    tint = MaterialTheme.colorScheme.onBackground,
                )
            }
        }
        // Skip stays enabled even while isLoading is true.
        IconButton(
            onClick = {
                haptics.play(Haptic.SkipNext)
                onNext()
            },
            content = MiniPlayerSlots.skipNextIcon,
        )
    }
}
