package com.music.bitchord.data.lyrics

private const val GLOW_ATTACK  = 0.18f
private const val GLOW_RELEASE = 0.38f
private const val GLOW_FLOOR   = 0.22f
private const val GLOW_FAST_MS = 130L
private const val GLOW_SLOW_MS = 800L

data class LyricLine(
    val timeMs: Long,          // when the line starts
    val text: String,          // full line text
    val words: List<LyricWord> = emptyList(),
    val sungUntilMs: Long? = null, // when a plain line stops being sung
    // A backing vocal line sung under this one.
    val background: LyricLine? = null,
) {
    val isGap get() = text.isEmpty()
    val isWordSynced get() = words.isNotEmpty()
    val hasKnownEnd get() = words.isNotEmpty() || sungUntilMs != null

    // When the line stops being sung: the last word's end for word-synced
    // lines, else sungUntilMs, else the start; a background line may extend it.
    val endMs: Long
        get() {
            val main = words.lastOrNull()?.endMs ?: sungUntilMs ?: timeMs
            // A background line that ends later pushes this line's end out to it.
            return maxOf(main, background?.endMs ?: main)
        }

    // Character-level progress for the fill effect.
    // For synced lines: interpolate within the active word by its duration.
    // For unsynced lines: all or nothing once the line has started.
    fun revealedChars(posMs: Long): Float {
        if (words.isEmpty()) {
            return if (posMs >= timeMs) text.length.toFloat() else 0f
        }
        var charOffset = 0
        var searchFrom = 0
        words.forEachIndexed { idx, w ->
            val start = text.indexOf(w.text, searchFrom).let { if (it < 0) charOffset else it }
            val end   = start + w.text.length
            when {
                posMs < w.startMs -> return start.toFloat()
                posMs < w.endMs   -> {
                    // Clamping the duration to 1 ms keeps a zero-length word from dividing by
                    // zero.
                    val frac = (posMs - w.startMs).toFloat() / (w.endMs - w.startMs).coerceAtLeast(1L)
                    return start + frac * w.text.length
                }
                else -> {
                    searchFrom = end
                    charOffset = end
                    // In a pause before the next word, the fill moves across the characters up to it
                    val nextStart = words.getOrNull(idx + 1)?.startMs
                    if (nextStart != null && posMs < nextStart) {
                        val nextChars = text.indexOf(words[idx + 1].text, end).let { if (it < 0) end else it }
                        // E.g. a word ending at 1000 ms, the next starting at 1200 ms, at 1100 ms
                        // the fill is halfway across the gap characters.
                        val frac = (posMs - w.endMs).toFloat() / (nextStart - w.endMs).coerceAtLeast(1L)
                        return end + frac * (nextChars - end)
                    }
                }
            }
        }
        // Past the last word's end the whole line counts as revealed.
        return text.length.toFloat()
    }

    // Intensity 0..1 for the word-synced glow. Returns 0 when not in a word.
    // Splits each word into attack / sustain / release so the value follows
    // the highlighted span and fades out by the word's end.
    fun glowIntensity(posMs: Long): Float {
        // Takes the first word not yet ended, so between two words this picks the next one and the
        // check below returns 0.
        val w = words.firstOrNull { posMs < it.endMs } ?: return 0f
        if (posMs < w.startMs) return 0f
        val dur = (w.endMs - w.startMs).coerceAtLeast(1L).toFloat()

        // Slow words get a stronger glow so a held note reads as held.
        val slowFactor = ((dur - GLOW_FAST_MS) / (GLOW_SLOW_MS - GLOW_FAST_MS))
            .coerceIn(0f, 1f)
        val floor = GLOW_FLOOR + (1f - GLOW_FLOOR) * slowFactor

        val localMs = (posMs - w.startMs).toFloat()
        val local = (localMs / dur).coerceIn(0f, 1f)

        // Rises over the first 18% of the word, holds at 1, then falls over the last 38% to 0 at
        // the word's end.
        val contour = when {
            local < GLOW_ATTACK                      -> local / GLOW_ATTACK
            local <= 1f - GLOW_RELEASE               -> 1f
            else                                     -> (1f - local) / GLOW_RELEASE
        }
        return floor * contour.coerceIn(0f, 1f)
    }
}
