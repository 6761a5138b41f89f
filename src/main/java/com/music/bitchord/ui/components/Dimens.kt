package com.music.bitchord.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Space between a page's content and its left and right edges. */
val PAGE_GUTTER = 20.dp

/** Where a row divider starts: past the gutter, the artwork and the gap beside it. */
val ROW_DIVIDER_INSET = 80.dp

/** The size of a transport glyph (play, pause, next) in compact players. */
val GLYPH_SIZE = 28.dp

/** Padding between a pill and the tabs inside it. */
val PILL_INSET = 4.dp

/** Padding above and below a tab's icon and label. */
val TAB_VERTICAL_PADDING = 6.dp

/** Space between a tab's icon and its label. */
val TAB_ICON_LABEL_GAP = 2.dp

/** One tab of the tab bar. */
data class BottomTab(val label: String, val icon: ImageVector)

/** The width of a hero card in a row [maxWidth] wide: a little under half, so the next card peeks in. */
fun heroCardWidth(maxWidth: Dp): Dp = ((maxWidth - PAGE_GUTTER * 2 - 14.dp) / 1.9f).coerceIn(150.dp, 280.dp)
