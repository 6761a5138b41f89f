package com.music.bitchord.ui.player

import android.os.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.text.*
import androidx.compose.ui.unit.*
import com.music.bitchord.data.lyrics.*
import com.music.bitchord.data.settings.*
import kotlinx.coroutines.*

/** Room around a line so its glow and scale are not clipped. */
internal val GLOW_ROOM = 8.dp
internal val BACKING_FONT_SIZE = 19.sp
internal val BACKING_LINE_HEIGHT = 24.sp

/** A backing-vocal line without the brackets or parentheses it is written in. */
internal fun withoutBracketPunctuation(line: LyricLine): LyricLine {
    // Every bracket and parenthesis character is removed, wherever it sits in the text. Only the
    // line text is trimmed; word texts keep their surrounding spaces.
    val strip = { s: String -> s.filterNot { it in "()[]" } }
    return line.copy(text = strip(line.text).trim(), words = line.words.map { it.copy(text = strip(it.text)) })
}

/**
 * One voice of a lyric line. While the line is [active] and word-synced its sung part is lit as
 * the [clock] passes (the whole line while [browsing]), with a halo of strength [glow].
 */
@Composable
internal fun PanelVoice(
    line: LyricLine,
    clock: MutableLongState,
    style: TextStyle,
    active: Boolean,
    browsing: Boolean,
    glow: Float,
    glowRoom: Dp,
    modifier: Modifier,
) {
    // The line is fully lit unless it is the active line, word-synced, and not being browsed. Only
    // then does the clock decide how many characters are sung.
    val revealed = if (active && !browsing && line.isWordSynced) line.revealedChars(clock.longValue).toInt() else line.text.length
    val text = buildAnnotatedString {
        append(line.text)
        // The unsung tail is dimmed to 45% white. A negative count dims the whole line. Example:
        // 20 characters with 8 revealed dims characters 8 to 20.
        if (revealed < line.text.length) addStyle(SpanStyle(color = Color.White.copy(alpha = 0.45f)), revealed.coerceAtLeast(0), line.text.length)
    }
    // A word-synced line glows with the word being sung.
    val halo = if (line.isWordSynced && glow > 0f) glow * line.glowIntensity(clock.longValue) else glow
    Text(
        text,
        modifier.padding(glowRoom),
        color = Color.White,
        style = if (halo > 0f) style.copy(shadow = Shadow(Color.White.copy(alpha = halo), blurRadius = 28f)) else style,
    )
}

/**
 * The lyrics [lines]: synced ones follow the [clock] (the sung line lit, the rest blurred and
 * faded by distance) until the listener scrolls, and a tap seeks to a line through [onSeek].
 */
@Composable
internal fun LyricsPanel(lines: List<LyricLine>, credit: String?, clock: MutableLongState, onSeek: (Long) -> Unit, modifier: Modifier) {
    val syncedSetting = AppSettings.syncedLyrics.collectAsState()
    // A list whose times are all zero counts as unsynced, even with the setting on.
    val isSynced = syncedSetting.value && lines.any { it.timeMs > 0 }
    // Instrumental gap items are inserted only when synced, so indices into items differ from
    // indices into lines.
    val items = remember(lines, isSynced) { if (isSynced) lines.withInstrumentalGaps() else lines }
    val listState = rememberLazyListState()
    val browsing = remember { mutableStateOf(false) }
    val activeLine = remember(items, isSynced) {
        // This is the last line whose start has passed. It is -1 before any line starts, and
        // always -1 when unsynced.
        derivedStateOf { if (isSynced) items.indexOfLast { it.timeMs <= clock.longValue } else -1 }
    }
    // A line still being sung while the next starts stays lit with it.
    val alsoActive = remember(items) {
        derivedStateOf {
            val previous = items.getOrNull(activeLine.value - 1)
            // Only the line just before the active one can stay lit, and only while its known end
            // is still ahead of the clock.
            if (previous != null && previous.hasKnownEnd && previous.endMs > clock.longValue) activeLine.value - 1 else -1
        }
    }
    val reduceBlur = AppSettings.reduceDynamicBlur.collectAsState()
    // Blur needs RenderEffect, so older devices show sharp lines.
    val lyricsBlur = rememberUpdatedState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    LaunchedEffect(listState) { listState.interactionSource.interactions.collect(LyricsPanelInteractionCollector(browsing)) }
    // Restarts whenever a scroll starts or stops. Following resumes three seconds after the last
    // scroll ends, and a new scroll cancels the wait.
    LaunchedEffect(browsing.value, listState.isScrollInProgress) {
        if (browsing.value && !listState.isScrollInProgress) {
            delay(3_000)
            browsing.value = false
        }
    }
    LaunchedEffect(activeLine.value, browsing.value) {
        if (!browsing.value && activeLine.value >= 0 && isLyricsViewportVisible(listState.layoutInfo.visibleItemsInfo.size)) {
            // The negative offset places the active line a third of the way down. Example: a 900
            // px viewport puts it 300 px below the top.
            listState.animateScrollToItem(activeLine.value, -listState.layoutInfo.viewportSize.height / 3)
        }
    }
    val content = LyricsItemContent(
        items, isSynced, { line -> browsing.value = false; SeekToLineAction(onSeek, line)() }, items.any { it.isWordSynced },
        activeLine, alsoActive, reduceBlur, lyricsBlur, browsing, clock,
    )
    LazyColumn(modifier, listState, PaddingValues(top = 24.dp, bottom = 160.dp)) {
        // Items are keyed by index, so a changed list re-keys every row.
        items(items.size, LyricsItemKey({ i, _ -> i }, items), LyricsItemContentType(items)) { content(this, it) }
        if (credit != null) {
            item { Text(credit, Modifier.padding(GLOW_ROOM).graphicsLayer(LyricsAlphaLayer), color = Color.White) }
        }
    }
}
