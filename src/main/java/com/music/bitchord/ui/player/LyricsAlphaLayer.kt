/*
 * Draws lyrics content at a fixed 72 percent opacity, shared as a single object.
 */
package com.music.bitchord.ui.player

import androidx.compose.ui.graphics.GraphicsLayerScope

internal object LyricsAlphaLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = 0.72f
    }
}
