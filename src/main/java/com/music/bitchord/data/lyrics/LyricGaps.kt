package com.music.bitchord.data.lyrics

// Shortest stretch without singing that gets its own blank gap entry.
const val MIN_GAP_MS = 4_000L

/**
 * The lines as the view renders them: the line list plus a blank entry where
 * the audio carries on without a lyric, both before the first line and between
 * lines whose end is known.
 */
fun List<LyricLine>.withInstrumentalGaps(): List<LyricLine> {
    if (isEmpty()) return this
    val out = ArrayList<LyricLine>(size + 4)
    // A lyric starting 4 s or later gets a leading blank at 0.
    if (first().timeMs >= MIN_GAP_MS) out += LyricLine(0L, "")
    for ((index, line) in withIndex()) {
        out += line
        val next = getOrNull(index + 1) ?: continue
        // Requiring end after start skips lines whose end equals their start, such as words all of
        // zero length.
        if (line.hasKnownEnd && next.timeMs - line.endMs >= MIN_GAP_MS &&
            line.endMs > line.timeMs
        ) {
            out += LyricLine(timeMs = line.endMs, text = "")
        }
    }
    return out
}
