package com.music.bitchord.ui.performance

import android.view.Display

/**
 * The refresh rate, in Hz, that high-performance mode asks [display] for: the highest rate of the
 * current resolution when [requested] is 0, else the supported rate nearest to [requested]. Without
 * a display the request is passed on as it is.
 */
fun resolvePerformanceRefreshRate(display: Display?, requested: Int): Float {
    val current = display?.mode ?: return requested.toFloat()
    // Only modes at the current resolution count; when none match, the current rate stands alone.
    val rates = display.supportedModes
        .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
        .map { it.refreshRate }
        .ifEmpty { listOf(current.refreshRate) }
    // E.g. rates 60, 90 and 120 with requested 100 give 90; a tie keeps the rate listed first.
    return if (requested <= 0) rates.max() else rates.minBy { kotlin.math.abs(it - requested) }
}
