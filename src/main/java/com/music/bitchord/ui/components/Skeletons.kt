@file:JvmName("SkeletonsUi")

package com.music.bitchord.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A placeholder block in [shape] that pulses softly while content loads. */
@Composable
fun ShimmerBox(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(8.dp)) {
    // Alpha runs from 0.45 to 1 in 900 ms, linear, then back again, so one full pulse takes 1.8 s.
    // Every box owns its own transition.
    val pulse by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
        label = "shimmerAlpha",
    )
    // The pulse is read inside the layer block, so each animation frame updates only the layer and
    // does not recompose the box.
    Spacer(
        modifier
            .graphicsLayer { alpha = pulse }
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
    )
}

/** The title placeholder of a section; [index] varies its width so stacked headers do not look alike. */
@Composable
fun SectionHeaderSkeleton(index: Int = 0) {
    // The widths repeat every three headers, so index 3 looks like index 0. The index must not be
    // negative, because % keeps the sign and a negative result would fail the list lookup.
    val fraction = listOf(0.42f, 0.55f, 0.34f)[index % 3]
    ShimmerBox(
        Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp).fillMaxWidth(fraction).height(22.dp),
        RoundedCornerShape(6.dp),
    )
}

/** A placeholder shelf: a header over a static row of cards, [topPadding] below what precedes it. */
@Composable
fun ShelfSkeleton(index: Int = 0, topPadding: Dp = 0.dp) {
    // The top padding sits outside the header, so it adds to the header's own 12dp vertical
    // padding.
    Column(Modifier.padding(top = topPadding)) {
        SectionHeaderSkeleton(index)
        // A disabled horizontal scroll still gives the row unbounded width. The four 150dp cards
        // (4 * 150 + 3 * 14 = 642dp) therefore run past the screen edge instead of being squeezed
        // to fit.
        Row(
            Modifier.horizontalScroll(rememberScrollState(), enabled = false).padding(horizontal = PAGE_GUTTER),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Four cards, each artwork over a title line and a shorter subtitle line.
            repeat(4) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    ShimmerBox(Modifier.size(150.dp), RoundedCornerShape(10.dp))
                    ShimmerBox(Modifier.width(110.dp).height(14.dp))
                    ShimmerBox(Modifier.width(70.dp).height(12.dp))
                }
            }
        }
    }
}

/** The placeholder of the hero shelf: two large cards sized like the real ones. */
@Composable
fun HeroShelfSkeleton() {
    // BoxWithConstraints gives the slot maxWidth, from which the hero card width is derived.
    BoxWithConstraints(Modifier.fillMaxWidth(), content = SkeletonsSlots.heroCardRow)
}

/**
 * The placeholder of a detail page's buttons: play and shuffle pills when [twoButtons], else one
 * pill and a round button.
 */
@Composable
fun DetailActionsSkeleton(twoButtons: Boolean) {
    // The row uses the page gutter, so its pills line up with the real buttons.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With one round button the pill takes all the width left after 48dp and the 12dp gap.
        // With two pills each gets half.
        ShimmerBox(Modifier.weight(1f).height(48.dp), RoundedCornerShape(24.dp))
        if (twoButtons) {
            ShimmerBox(Modifier.weight(1f).height(48.dp), RoundedCornerShape(24.dp))
        } else {
            ShimmerBox(Modifier.size(48.dp), CircleShape)
        }
    }
}

/** The placeholder of a compact song row; [index] varies the title width. */
@Composable
fun CompactSongRowSkeleton(index: Int) {
    // The row carries no horizontal padding. Callers inset it themselves.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShimmerBox(Modifier.size(48.dp), RoundedCornerShape(6.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title width repeats every four rows. The index must not be negative.
            ShimmerBox(Modifier.width(listOf(150.dp, 120.dp, 170.dp, 135.dp)[index % 4]).height(14.dp))
            ShimmerBox(Modifier.width(90.dp).height(12.dp))
        }
    }
}

/** The home feed while it loads: the hero shelf and three shelves. */
fun LazyListScope.homeSkeletonItems() {
    // One item for the hero shelf, then three shelf items.
    item(content = SkeletonsSlots.homeHeroShelf)
    // The item indices 0 to 2 become shelf indices 1 to 3 in the slot, giving header widths of
    // 55%, 34% and 42%.
    items(3, itemContent = SkeletonsSlots.homeShelf)
}

/** A mood or genre page while it loads: a hero shelf and two shelves. */
fun LazyListScope.moodSkeletonItems() {
    item(content = SkeletonsSlots.moodHeroShelf)
    // Both mood shelves use index 0, so their headers share the 42% width.
    item(content = SkeletonsSlots.moodFirstShelf)
    item(content = SkeletonsSlots.moodSecondShelf)
}

/** The Explore page while it loads: a section header over its tiles. */
fun LazyListScope.exploreSkeletonItems() {
    // Index 1 gives this header a 55% width.
    item(content = SkeletonsSlots.exploreHeader)
}

/**
 * A detail page below its header while it loads: an artist's buttons, top songs and a shelf; an
 * album's or playlist's buttons and songs.
 */
fun LazyListScope.detailSkeletonItems(isArtist: Boolean) {
    // Artist pages get one pill and a round button. Other pages get two pills and six song rows.
    if (isArtist) {
        item(content = SkeletonsSlots.artistActions)
        item(content = SkeletonsSlots.artistTopSongs)
        item(content = SkeletonsSlots.artistShelf)
    } else {
        item(content = SkeletonsSlots.songListActions)
        // Inset by the page gutter, as the song rows they stand for are.
        items(6) { Column(Modifier.padding(horizontal = PAGE_GUTTER)) { CompactSongRowSkeleton(it) } }
    }
}
