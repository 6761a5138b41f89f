/*
 * Two stateless cards that draw a ShelfItem as artwork plus text and report taps and long presses
 * through combinedClickable. Coil loads the artwork asynchronously from the item's thumbnail URL
 * passed through artworkAt. While it loads, or when there is no URL, the surfaceVariant background
 * shows through. ShelfCard keeps a fixed width for shelves, and HeroCard takes its size from the
 * caller's modifier.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.music.bitchord.R
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.artworkAt

/** Whether this is an artist, whose artwork is drawn round. */
private val ShelfItem.isArtist: Boolean get() = browseId?.startsWith("UC") == true

/**
 * A shelf card: square artwork (round for an artist), title and subtitle, and a pin mark when
 * [isPinned]. 150dp wide unless [modifier] sizes it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShelfCard(
    item: ShelfItem,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)?,
    modifier: Modifier = Modifier,
    isPinned: Boolean = false,
) {
    // Artists get a circle and everything else gets 10dp corners, the same radius the column clips
    // to.
    val shape = if (item.isArtist) CircleShape else RoundedCornerShape(10.dp)
    // The caller's modifier comes first, so a width it fixes overrides the 150dp here. Clipping
    // before combinedClickable keeps the press ripple inside the rounded corners.
    Column(
        modifier = modifier
            .width(150.dp)
            .clip(RoundedCornerShape(10.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongPress),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // fillMaxWidth with aspectRatio(1f) makes a 150×150dp square at the default width. The
        // background is applied after clip, so the placeholder takes the round or rounded shape
        // too. HeroCard asks for 720, twice the 360 used here.
        AsyncImage(
            model = item.thumbnailUrl?.artworkAt(360),
            contentDescription = item.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
        // The pin sits before the title in the same row. Text is measured with the width left
        // over, so a long title ellipsises instead of pushing the pin out.
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (isPinned) {
                Icon(
                    Icons.Rounded.PushPin,
                    contentDescription = stringResource(R.string.pinned),
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(end = 4.dp).size(14.dp),
                )
            }
            Text(
                text = item.title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // An empty subtitle adds no line, so such a card is one text line shorter.
        if (item.subtitle.isNotEmpty()) {
            Text(
                text = item.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A large hero card: the artwork fills the card (0.92 as tall as wide) with the title and subtitle
 * over a shade at its foot. Sized by [modifier].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HeroCard(
    item: ShelfItem,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // aspectRatio(0.92f) is width over height, so a 280dp-wide card is about 304dp tall (280 /
    // 0.92). Background and ripple come after clip, so both keep the 18dp corners.
    Box(
        modifier = modifier
            .aspectRatio(0.92f)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress),
    ) {
        // ContentScale.Crop fills the whole card without stretching and cuts off whatever
        // overflows the 0.92 ratio.
        AsyncImage(
            model = item.thumbnailUrl?.artworkAt(720),
            contentDescription = item.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // The shade runs from transparent to 70% black behind the text only. The 28dp top padding
        // gives the fade room above the title, so the text sits on the darker part.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f))))
                .padding(start = 14.dp, end = 14.dp, top = 28.dp, bottom = 14.dp),
        ) {
            // White text is readable because of the shade. Two lines are allowed because a hero
            // card has more height to spare than a ShelfCard.
            Text(
                text = item.title,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // As in ShelfCard, an empty subtitle is left out. A non-empty one is drawn at 80%
            // white so it reads as secondary to the title.
            if (item.subtitle.isNotEmpty()) {
                Text(
                    text = item.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.8f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
