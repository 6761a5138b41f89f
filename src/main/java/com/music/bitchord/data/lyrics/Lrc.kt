package com.music.bitchord.data.lyrics

import java.util.Locale

/**
 * Minutes take 1–3 digits and seconds 1–2; the fraction may follow '.' or ':' and has at most 3
 * digits.
 */
private val LINE_TIME = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
private val WORD_TIME = Regex("""<(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?>""")
private val OFFSET = Regex("""^\[offset:\s*([+-]?\d+)\s*]""", RegexOption.IGNORE_CASE)
private val BACKING = Regex("""^\[bg:\s*(.*)]$""", RegexOption.IGNORE_CASE)

/**
 * [01:02.34] gives 60 000 + 2 000 + 340 = 62 340 ms. With no fraction the group is empty and pads
 * to "000", adding 0.
 */
private fun MatchResult.ms(): Long {
    val (min, sec, frac) = destructured
    // "5", "50" and "500" after the dot are all half a second.
    return min.toLong() * 60_000 + sec.toLong() * 1_000 + frac.padEnd(3, '0').take(3).toLong()
}

/**
 * Parses LRC text: one line per `[mm:ss.xx]` stamp (several stamps repeat the line), enhanced
 * `<mm:ss.xx>` word stamps into [LyricWord]s, `[offset:±ms]` applied (a positive offset shows
 * lines sooner), other tags skipped. A blank stamped line only marks when the line before it stops
 * being sung; a `[bg: …]` row is the backing vocal of the line before it. Text with no stamps at
 * all gives no lines.
 */
fun parseLrc(text: String): List<LyricLine> {
    var offset = 0L
    val lines = mutableListOf<LyricLine>()
    for (raw in text.lines()) {
        val line = raw.trim()
        // The offset is read as rows go, so it only shifts stamped rows that come after the tag.
        OFFSET.find(line)?.let { offset = it.groupValues[1].toLong() }
        BACKING.find(line)?.let { backing ->
            val (text, words) = wordsOf(backing.groupValues[1])
            // The background goes to the row added just before it, in file order and before
            // sorting. With several stamps, only the last copy gets it. A [bg:] row with no row
            // before it is dropped.
            val main = lines.removeLastOrNull() ?: return@let
            lines += main.copy(background = LyricLine(words.firstOrNull()?.startMs?.minus(offset) ?: main.timeMs, text, words.map { it.shifted(-offset) }))
        }
        var rest = line
        val times = mutableListOf<Long>()
        while (true) {
            // Only stamps at the very start of the row count as line times; a stamp after some
            // text stays in the lyric.
            val stamp = LINE_TIME.matchAt(rest, 0) ?: break
            times += stamp.ms()
            rest = rest.substring(stamp.range.last + 1)
        }
        if (times.isEmpty()) continue
        val (lyric, words) = wordsOf(rest)
        for (time in times) {
            // Word stamps belong to the first time, so each copy moves its words by its distance
            // from it. For [00:10.00][01:10.00]<00:10.50>hi the second copy's word starts at 70
            // 500.
            lines += LyricLine(time - offset, lyric, words.map { it.shifted(time - times[0] - offset) })
        }
    }
    // The sort is stable, so rows with equal times keep their file order.
    lines.sortBy { it.timeMs }
    val out = mutableListOf<LyricLine>()
    for ((i, line) in lines.withIndex()) {
        // The next row may be a blank stamp, so an open last word ends at that stamp.
        val nextStart = lines.getOrNull(i + 1)?.timeMs
        if (line.text.isEmpty()) {
            // The previous plain line is sung until this blank stamp.
            out.lastOrNull()?.takeIf { it.words.isEmpty() }?.let { out[out.lastIndex] = it.copy(sungUntilMs = line.timeMs) }
            continue
        }
        // A last word with no closing stamp is taken to last until the next line starts.
        val ended = { words: List<LyricWord> -> words.map { if (it.endMs < 0) it.copy(endMs = maxOf(it.startMs, nextStart ?: it.startMs)) else it } }
        out += line.copy(words = ended(line.words), background = line.background?.let { it.copy(words = ended(it.words)) })
    }
    return out
}

/**
 * -1 marks an end that is not known yet and is never shifted.
 */
private fun LyricWord.shifted(by: Long) = copy(startMs = startMs + by, endMs = if (endMs < 0) -1 else endMs + by)

/** The text of a row without its word stamps, and its words (-1 ends are filled in by the caller). */
private fun wordsOf(rest: String): Pair<String, List<LyricWord>> {
    val stamps = WORD_TIME.findAll(rest).toList()
    // Text before the first word stamp stays in the line text but becomes no word.
    val words = stamps.mapIndexedNotNull { i, stamp ->
        val word = rest.substring(stamp.range.last + 1, stamps.getOrNull(i + 1)?.range?.first ?: rest.length).trim()
        // A trailing stamp with no text only closes the word before it.
        if (word.isEmpty()) null else LyricWord(stamp.ms(), stamps.getOrNull(i + 1)?.ms() ?: -1L, word)
    }
    return rest.replace(WORD_TIME, "").trim().replace(Regex("\\s+"), " ") to words
}

/** Unsynced text: one line per non-blank text line, all at time 0. */
fun parsePlain(text: String): List<LyricLine> =
    text.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { LyricLine(0L, it) }

/**
 * Centiseconds, truncated: 62 345 ms gives "01:02.34". Minutes past 99 print with more digits.
 */
private fun stamp(ms: Long) = String.format(Locale.ROOT, "%02d:%02d.%02d", ms / 60_000, ms / 1_000 % 60, ms % 1_000 / 10)

/** Writes lines back as LRC (enhanced word stamps for word-synced lines), or as plain text when unsynced. */
fun List<LyricLine>.toLrc(): String =
    if (none { it.timeMs > 0 }) joinToString("\n") { it.text }
    else joinToString("\n") { line ->
        "[${stamp(line.timeMs)}]${body(line)}" + (line.background?.let { "\n[bg: ${body(it)}]" } ?: "") +
            (line.sungUntilMs?.let { "\n[${stamp(it)}]" } ?: "")
    }

/**
 * The closing stamp is the last word's end; parseLrc reads it back as that word's end.
 */
private fun body(line: LyricLine) =
    if (line.words.isEmpty()) line.text
    else line.words.joinToString(" ") { "<${stamp(it.startMs)}>${it.text}" } + " <${stamp(line.words.last().endMs)}>"
