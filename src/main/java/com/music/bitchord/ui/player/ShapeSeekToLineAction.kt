/*
 * When invoked, passes one lyric line's timeMs to the seek callback.
 */
package com.music.bitchord.ui.player

import com.music.bitchord.data.lyrics.LyricLine

private class ShapeSeekToLineAction(
    private val onSeek: (Long) -> Unit,
    private val line: LyricLine
) : () -> Unit {
    override fun invoke() = onSeek(line.timeMs)
}
