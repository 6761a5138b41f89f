/*
 * Supplies a draw callback that ignores its offset and color and draws nothing.
 */
package com.music.bitchord.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal val noTicks: DrawScope.(Offset, Color) -> Unit = { _, _ -> }
