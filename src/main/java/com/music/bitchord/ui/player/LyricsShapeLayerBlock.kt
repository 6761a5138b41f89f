/*
 * Scales a lyric line evenly on both axes and fades it. Scale and alpha are read from State inside
 * the layer block, so changes reach the layer without recomposing the line.
 */
package com.music.bitchord.ui.player

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

private class LyricsShapeLayerBlock(
    private val scale: State<Float>,
    private val lineAlpha: State<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
        // The pivot sits on the left edge, halfway down, so scaled lines stay aligned at their
        // start.
        graphicsLayer.transformOrigin = TransformOrigin(0f, 0.5f)
        graphicsLayer.alpha = lineAlpha.value
    }
}
