/*
 * Shows a month of listening as a timed story of full-screen pages. ReplayScreen picks the first
 * month from ListeningStats that has plays, then passes its plays to ReplayStory. ReplayStory
 * counts top songs, artists, albums, weekday and hour, and lays them out across the ordered pages.
 * A pager with user scrolling turned off moves only through taps and the page timer. The timer is
 * an Animatable shared with the progress bars and with step, which must reset it before changing
 * page.
 */
package com.music.bitchord.ui.replay

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.music.bitchord.R
import com.music.bitchord.data.stats.ListeningStats
import com.music.bitchord.data.stats.Play
import com.music.bitchord.ui.components.MessageState
import com.music.bitchord.ui.components.PAGE_GUTTER
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Time each page stays up before the story moves on, in milliseconds.
 */
private const val PAGE_MS = 6_000

/** Moves the story one page [forward] or back and restarts the page timer; nothing happens past either end. */
internal fun step(
    pagerState: PagerState,
    pages: List<ReplayStoryPage>,
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    forward: Boolean,
) {
    // Past either end the target falls outside pages.indices and the call does nothing.
    val target = pagerState.currentPage + if (forward) 1 else -1
    if (target !in pages.indices) return
    scope.launch {
        // Progress is reset before the page changes. The timer effect restarts on the page change
        // and takes its duration from the remaining progress; a stale value near 1 would give the
        // new page almost no time.
        progress.snapTo(0f)
        pagerState.scrollToPage(target)
    }
}

/** Replay: the story of the newest recorded month; a tap on the left third steps back, elsewhere forward, a hold pauses. */
@Composable
fun ReplayScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Only a month with at least one play is used; null shows the empty message.
    val month = remember { ListeningStats.months(context).firstOrNull { it.plays.isNotEmpty() } }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        if (month == null) {
            MessageState(stringResource(R.string.replay_empty_description), Modifier.align(Alignment.Center))
        } else {
            // Parsing expects the month as an ISO year-month string such as "2024-03"; any other
            // form throws.
            ReplayStory(YearMonth.parse(month.month), month.plays)
        }
        IconButton(onClose, Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 12.dp)) {
            Icon(Icons.Rounded.Close, stringResource(R.string.close_replay))
        }
    }
}

@Composable
private fun ReplayStory(month: YearMonth, plays: List<Play>) {
    val pages = ReplayStoryPage.ordered
    // The page count is fixed by the ordered page list.
    val pagerState = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    val progress = remember { Animatable(0f) }
    // Remembered once, so the gesture handler and the timer share one callback; it is called with
    // true to go forward.
    val onStep = remember { ReplayStepCallback(pagerState, pages, scope, progress) }
    var held by remember { mutableStateOf(false) }
    // Holding restarts the effect with held true, so it returns at once and the running animation
    // is cancelled where it stands.
    LaunchedEffect(pagerState.currentPage, held) {
        if (held) return@LaunchedEffect
        // The duration covers only what is left of the page. Resuming at progress 0.4 animates
        // over (1 - 0.4) × 6000 = 3600 ms.
        progress.animateTo(1f, tween(((1f - progress.value) * PAGE_MS).toInt(), easing = LinearEasing))
        // Reached only when the animation completes; a cancelled run never steps.
        onStep(true)
    }
    // Songs are keyed by title and artist together, so same-named songs by different artists count
    // apart.
    val songs = top(plays) { "${it.title} — ${it.artist}" }
    val artists = top(plays) { it.artist }
    val albums = top(plays) { it.album }
    val times = plays.map { Instant.ofEpochMilli(it.startedAtMs).atZone(ZoneId.systemDefault()) }
    // The most common weekday of the month's plays, named in the device language.
    val day = top(times) { it.dayOfWeek }.first().first.getDisplayName(TextStyle.FULL, Locale.getDefault())
    val hour = top(times) { it.hour }.first().first
    // Hour 0 is midnight and 12 is midday. Hours 1 to 11 are shown as AM as they are, and 13 to 23
    // as PM less twelve, so 15 gives 3 PM.
    val hourText = when (hour) {
        0 -> stringResource(R.string.midnight)
        12 -> stringResource(R.string.midday)
        in 1..11 -> stringResource(R.string.hour_am, hour)
        else -> stringResource(R.string.hour_pm, hour - 12)
    }
    // Whole minutes, rounded down and grouped by thousands: 7,260,000 ms gives "121", and
    // 90,000,000 ms gives "1,500".
    val minutes = "%,d".format(plays.sumOf { it.playedMs } / 60_000)
    // The counts are of distinct keys: different songs and artists, not plays.
    val counts = stringResource(R.string.replay_across) + " " + pluralStringResource(R.plurals.replay_song_count, songs.size, songs.size) +
        " · " + pluralStringResource(R.plurals.replay_artist_count, artists.size, artists.size)
    Column(
        Modifier.fillMaxSize().statusBarsPadding().pointerInput(Unit) {
            detectTapGestures(
                // A long press is a hold (a pause), never a tap.
                onLongPress = { held = true },
                onPress = StagePressHandler { held = it },
                onTap = { onStep(it.x > size.width / 3f) },
            )
        },
    ) {
        Row(Modifier.padding(start = PAGE_GUTTER, end = 64.dp, top = 16.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            pages.indices.forEach { i ->
                val done = when {
                    // Pages before the current one show full and later ones empty; only the
                    // current bar follows the timer.
                    i < pagerState.currentPage -> 1f
                    i == pagerState.currentPage -> progress.value
                    else -> 0f
                }
                LinearProgressIndicator({ done }, Modifier.weight(1f))
            }
        }
        // Swiping is off, so only the taps and the timer move the pager.
        HorizontalPager(pagerState, Modifier.weight(1f), userScrollEnabled = false) { index ->
            when (pages[index]) {
                ReplayStoryPage.INTRO -> StoryPage(
                    stringResource(R.string.replay_intro_start),
                    month.month.getDisplayName(TextStyle.FULL, Locale.getDefault()) + " ${month.year}",
                    stringResource(R.string.replay_intro_end),
                    listOf(stringResource(R.string.replay_private_counting)),
                )
                ReplayStoryPage.MINUTES -> StoryPage(stringResource(R.string.replay_minutes_start), stringResource(R.string.replay_minutes_value, minutes), stringResource(R.string.replay_minutes_end), listOf(counts))
                ReplayStoryPage.ARTISTS -> Ranked(R.string.replay_artist_start, R.string.replay_artist_end, artists)
                ReplayStoryPage.SONGS -> Ranked(R.string.replay_songs_start, R.string.replay_songs_end, songs)
                ReplayStoryPage.ALBUMS -> Ranked(R.string.replay_album_start, R.string.replay_album_end, albums)
                // This page always shows fixed texts, whatever the plays are.
                ReplayStoryPage.GENRES -> StoryPage(stringResource(R.string.replay_genre_start), stringResource(R.string.top_genre), stringResource(R.string.replay_genres_disabled_subtitle))
                ReplayStoryPage.HABITS -> StoryPage(stringResource(R.string.replay_habits_start), day, "${stringResource(R.string.replay_habits_middle)} $hourText")
                ReplayStoryPage.SUMMARY -> StoryPage(
                    stringResource(R.string.replay_summary_start),
                    "$minutes ${stringResource(R.string.minutes_listened).lowercase()}",
                    counts,
                    listOfNotNull(
                        "${stringResource(R.string.top_artist)}: ${artists.first().first}",
                        "${stringResource(R.string.top_song)}: ${songs.first().first}",
                        albums.firstOrNull()?.let { "${stringResource(R.string.top_album)}: ${it.first}" },
                    ),
                )
            }
        }
    }
}

/** The keys [key] gives, most frequent first, with their counts (null keys left out). */
private fun <T, K> top(items: List<T>, key: (T) -> K?): List<Pair<K, Int>> =
    items.mapNotNull(key).groupingBy { it }.eachCount().toList().sortedByDescending { it.second }

/** A page naming the most played of [ranked] and listing the top five with their play counts. */
@Composable
private fun Ranked(start: Int, end: Int, ranked: List<Pair<String, Int>>) {
    val first = ranked.firstOrNull()
    // An empty ranking gets the not-enough-listening page with no closing line.
    if (first == null) return StoryPage(stringResource(start), stringResource(R.string.not_enough_listening), "")
    StoryPage(
        stringResource(start),
        first.first,
        stringResource(end),
        ranked.take(5).mapIndexed { i, (name, count) -> "${i + 1}. $name · " + pluralStringResource(R.plurals.replay_play_count, count, count) },
    )
}

@Composable
private fun StoryPage(start: String, focus: String, end: String, lines: List<String> = emptyList()) {
    Column(
        Modifier.fillMaxSize().padding(PAGE_GUTTER),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(start, style = MaterialTheme.typography.titleMedium)
        Text(focus, style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.primary)
        Text(end, style = MaterialTheme.typography.titleMedium)
        lines.forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
    }
}
