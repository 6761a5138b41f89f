package com.music.bitchord.ui.components.backdrop.backdrops

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/** A backdrop recorded from a layer of the screen, which glass surfaces sample. */
typealias LayerBackdrop = com.kyant.backdrop.backdrops.LayerBackdrop

/** Remembers a [LayerBackdrop] whose layer is drawn by [onDraw]. */
@Composable
fun rememberLayerBackdrop(onDraw: ContentDrawScope.() -> Unit = { drawContent() }): LayerBackdrop =
    com.kyant.backdrop.backdrops.rememberLayerBackdrop(onDraw = onDraw)
