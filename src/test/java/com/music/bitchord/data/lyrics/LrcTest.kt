/*
 * Checks the lyric parsers by feeding them small inline texts and comparing the parsed lines, word
 * timings and line ends with hand-worked millisecond values. The inputs cover plain LRC with
 * metadata tags and an offset, enhanced LRC word stamps and NetEase YRC rows. Written lines are
 * turned back into LRC and parsed again to show nothing is lost. Genius section headers are
 * checked on their own.
 */
package com.music.bitchord.data.lyrics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LrcTest {
    @Test
    fun lineStampsRepeatsOffsetAndBlankEnds() {
        // The metadata tag and the unstamped "not a lyric" row produce no lines, so the blank
        // stamp yields no line of its own and only three lines remain.
        val lines = parseLrc(
            """
            [ar:Someone]
            [offset:+500]
            [00:10.5][00:40.25]Chorus line
            [00:20.123]Verse line
            [00:25.00]
            not a lyric
            """.trimIndent(),
        )
        // The offset is subtracted from every stamp and the results are sorted. "10.5" is read as
        // 10,500 ms, so 10,500 − 500 = 10,000. Then 20,123 − 500 = 19,623 and 40,250 − 500 =
        // 39,750; the repeated chorus line appears once for each of its stamps.
        assertEquals(listOf(10_000L, 19_623L, 39_750L), lines.map { it.timeMs })
        assertEquals(listOf("Chorus line", "Verse line", "Chorus line"), lines.map { it.text })
        // The blank stamp only ends the line before it.
        assertEquals(24_500L, lines[1].sungUntilMs)
        // The first chorus line is followed by the verse line, not by a blank stamp, so it has no
        // explicit end.
        assertNull(lines[0].sungUntilMs)
        assertTrue(parseLrc("no stamps here").isEmpty())
    }

    @Test
    fun enhancedWordStamps() {
        // The trailing "<00:02.00>" carries no text; it only closes "Harbor".
        val lines = parseLrc("[00:01.00]<00:01.00>Neon <00:01.50>Harbor <00:02.00>\n[00:03.00]<00:03.00>Static <00:03.40>Hearts")
        assertEquals("Neon Harbor", lines[0].text)
        // Each word ends where the next stamp begins: "Neon" runs from 1,000 to 1,500 ms, and
        // "Harbor" from 1,500 to 2,000 ms.
        assertEquals(listOf(LyricWord(1_000, 1_500, "Neon"), LyricWord(1_500, 2_000, "Harbor")), lines[0].words)
        // The last word of the last line has no closing stamp and no next line: it ends where it starts.
        assertEquals(3_400L, lines[1].words.last().endMs)
    }

    @Test
    fun yrcWordsAndCreditRowsSkipped() {
        // The first row is a JSON credit row, which is dropped. In "[5000,1500]" and
        // "(5000,500,0)" the pairs are start and duration, so "Wood" ends at 5,500 + 1,000 = 6,500
        // ms.
        val lines = NetEase.parseYrc("{\"t\":0,\"c\":[{\"tx\":\"credits\"}]}\n[5000,1500](5000,500,0)Drift (5500,1000,0)Wood")
        assertEquals(1, lines.size)
        assertEquals(LyricLine(5_000, "Drift Wood", listOf(LyricWord(5_000, 5_500, "Drift"), LyricWord(5_500, 6_500, "Wood"))), lines[0])
    }

    @Test
    fun writtenBackAsLrcAndReadAgain() {
        val lines = listOf(
            LyricLine(1_000, "One two", listOf(LyricWord(1_000, 1_400, "One"), LyricWord(1_400, 1_900, "two"))),
            LyricLine(8_000, "Three", sungUntilMs = 9_000, background = LyricLine(8_000, "(ooh)")),
        )
        // The round trip has to keep word stamps, sungUntilMs and the background line, because the
        // lists are compared with equals.
        assertEquals(lines, parseLrc(lines.toLrc()))
        // parsePlain trims each row and drops blank ones, and unstamped lines are written back as
        // bare text joined by newlines.
        assertEquals("a\nb", parsePlain(" a \n\nb").toLrc())
    }

    @Test
    fun sectionHeaders() {
        // A header is a whole line in square brackets with something inside. Empty brackets and
        // brackets in the middle of a lyric do not count.
        assertTrue(Genius.isSectionHeader("[Chorus: Nova Lights]"))
        assertFalse(Genius.isSectionHeader("[]"))
        assertFalse(Genius.isSectionHeader("Hold on [to me]"))
    }
}
