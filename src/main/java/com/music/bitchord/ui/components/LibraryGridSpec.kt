/*
 * Holds a library grid's column count together with each card's width.
 */
package com.music.bitchord.ui.components

import androidx.compose.ui.unit.Dp

data class LibraryGridSpec(
    val columns: Int,
    val cardWidth: Dp,
)
