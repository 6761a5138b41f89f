/*
 * Draws a top bar of fixed content height whose backdrop is chosen first: a haze blur over the
 * marked content when a HazeState is passed, else a surface fill at 92% alpha. The Box stacks its
 * children by alignment rather than laying them out in a row. As a result, the back button, the
 * title and the actions sit at start, centre and end independently of each other.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint

/**
 * A page's top bar: a back button when [onBack] is given, the centred [title] and [actions] at the
 * end, over a frosted blur of the content marked with [hazeState] (a translucent surface without
 * one).
 */
@Composable
fun FrostedTopBar(
    title: String,
    modifier: Modifier = Modifier,
    hazeState: HazeState? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable () -> Unit = FrostedTopBarSlots.noActions,
) {
    // The surface colour is read once and feeds both branches, so the blurred and the plain bar
    // use the same theme colour.
    val surface = MaterialTheme.colorScheme.surface
    val backdrop = if (hazeState != null) {
        // The haze uses the surface as its base, a 70%-alpha surface tint, a 24dp blur and a zero
        // noise factor.
        Modifier.optimizedHazeEffect(hazeState, HazeStyle(surface, HazeTint(surface.copy(alpha = 0.7f)), 24.dp, 0f))
    } else {
        Modifier.background(surface.copy(alpha = 0.92f))
    }
    // The backdrop comes before statusBarsPadding, so the blur or fill also covers the status-bar
    // inset. The 52dp height applies below the inset, which makes the total height 52dp plus the
    // inset.
    Box(modifier.fillMaxWidth().then(backdrop).statusBarsPadding().height(52.dp)) {
        // Without onBack no button is drawn, but the title stays centred because its alignment
        // does not depend on the button.
        if (onBack != null) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp),
                content = FrostedTopBarSlots.backIcon,
            )
        }
        // The 64dp side padding reserves room at both ends, so a long title ellipsizes on one line
        // instead of running under the back button or the actions.
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 64.dp),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The actions go in a Row, so several buttons line up end to end and are centred
        // vertically.
        Row(Modifier.align(Alignment.CenterEnd).padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            actions()
        }
    }
}
