package com.music.bitchord.ui.player

/**
 * Frame que esmaece a parte de baixo do seu conteúdo (filhos incluídos) em função de
 * [fadeFraction]. Em 0.0 nada é esmaecido; em 1.0 o conteúdo vai de opaco no topo a transparente
 * no bottom. Usa `saveLayer` + `DST_IN` pra aplicar a máscara de alpha sobre tudo que foi desenhado.
 */
private class FadingBottomFrame(context: android.content.Context) : android.widget.FrameLayout(context) {

    private val maskPaint = android.graphics.Paint().apply {
        xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN)
    }

    private var gradient: android.graphics.LinearGradient? = null
    private var gradientHeight: Int = 0

    var fadeFraction: Float = 0f
        set(value) {
            val coerced = value.coerceIn(0f, 1f)
            // Skipping equal values avoids dropping the cached gradient and redrawing for nothing.
            if (coerced == field) return
            field = coerced
            gradient = null
            invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        gradient = null
    }

    override fun dispatchDraw(canvas: android.graphics.Canvas) {
        val fraction = fadeFraction
        // Near zero the layer is skipped, since the mask would change almost nothing and saveLayer
        // costs an offscreen buffer.
        if (fraction <= 0.001f || height == 0) {
            super.dispatchDraw(canvas)
            return
        }
        var grad = gradient
        if (grad == null || gradientHeight != height) {
            // Opaco do topo até `(1 - fraction) * height`, depois decai até transparente no bottom.
            val fadeStart = height * (1f - fraction)
            grad = android.graphics.LinearGradient(
                0f, fadeStart,
                0f, height.toFloat(),
                android.graphics.Color.BLACK,
                android.graphics.Color.TRANSPARENT,
                android.graphics.Shader.TileMode.CLAMP,
            )
            gradient = grad
            gradientHeight = height
        }
        // The mask is drawn after the children inside its own layer, so DST_IN keeps only their
        // pixels, scaled by the gradient alpha; without saveLayer it would also erase the window
        // behind.
        maskPaint.shader = grad
        val saveCount = canvas.saveLayer(
            0f, 0f, width.toFloat(), height.toFloat(), null,
        )
        super.dispatchDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
        canvas.restoreToCount(saveCount)
    }
}
