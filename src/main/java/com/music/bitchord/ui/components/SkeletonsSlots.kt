/*
 * Collects the loading placeholders for the home, mood, explore, song list and artist lists as
 * stored lambdas. Lazy lists take most of them as item content, and heroCardRow goes inside a
 * constrained box. They are built from shared skeleton and shimmer composables. The song list and
 * artist pieces dim their content through a 40 percent alpha layer, and artistTopSongs reuses
 * topSongsColumn as its row item.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

internal object SkeletonsSlots {
    /**
     * Needs BoxWithConstraintsScope because the card width comes from the available maxWidth, so
     * it must be placed inside BoxWithConstraints.
     */
    internal val heroCardRow: @Composable BoxWithConstraintsScope.() -> Unit = {
        val cardWidth = heroCardWidth(maxWidth)
        // Placeholder rows are static, so scrolling is turned off.
        LazyRow(
            contentPadding = PaddingValues(horizontal = PAGE_GUTTER),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            userScrollEnabled = false,
        ) {
            items(2) {
                // Two cards with aspect ratio 0.92 are taller than wide; for example, a 300 dp
                // card is about 326 dp tall.
                ShimmerBox(modifier = Modifier.width(cardWidth).aspectRatio(0.92f), shape = RoundedCornerShape(18.dp))
            }
        }
    }

    internal val homeHeroShelf: @Composable LazyItemScope.() -> Unit = {
        HeroShelfSkeleton()
    }

    internal val moodHeroShelf: @Composable LazyItemScope.() -> Unit = {
        HeroShelfSkeleton()
    }

    /**
     * Passes the list index plus one, so index 0 gives ShelfSkeleton(1).
     */
    internal val homeShelf: @Composable LazyItemScope.(Int) -> Unit = { index ->
        ShelfSkeleton(index + 1)
    }

    internal val moodFirstShelf: @Composable LazyItemScope.() -> Unit = {
        ShelfSkeleton()
    }

    internal val moodSecondShelf: @Composable LazyItemScope.() -> Unit = {
        ShelfSkeleton()
    }

    internal val exploreHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeaderSkeleton(1)
    }

    internal val songListActions: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.graphicsLayer {
                // graphicsLayer alpha dims the whole column as one layer rather than each child
                // separately.
                alpha = 0.4f
            },
        ) {
            DetailActionsSkeleton(true)
            Spacer(modifier = Modifier.height(22.dp))
        }
    }

    /**
     * fillParentMaxWidth comes from LazyItemScope and sizes the column to 88 percent of the lazy
     * list's width; a 400 dp list gives 352 dp.
     */
    internal val topSongsColumn: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.fillParentMaxWidth(0.88f)) {
            // 0..3 is inclusive, giving four rows with indexes 0 to 3.
            for (i in 0..3) {
                CompactSongRowSkeleton(i)
            }
        }
    }

    internal val artistTopSongs: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.graphicsLayer {
                alpha = 0.4f
            },
        ) {
            SectionHeaderSkeleton()
            LazyRow(
                contentPadding = PaddingValues(horizontal = PAGE_GUTTER),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                userScrollEnabled = false,
            ) {
                // Reuses topSongsColumn as the only item, so its 88 percent width is measured
                // against this LazyRow.
                item(content = topSongsColumn)
            }
        }
    }

    internal val artistShelf: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.graphicsLayer {
                alpha = 0.4f
            },
            contentAlignment = Alignment.TopStart,
        ) {
            ShelfSkeleton(2, topPadding = 10.dp)
        }
    }

    internal val artistActions: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.graphicsLayer {
                alpha = 0.4f
            },
        ) {
            DetailActionsSkeleton(false)
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
