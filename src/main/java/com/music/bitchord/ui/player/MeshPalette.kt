package com.music.bitchord.ui.player

import androidx.compose.ui.graphics.Color

/**
 * Cores que alimentam o mesh gradient.
 */
data class MeshPalette(val colors: List<Color>)
