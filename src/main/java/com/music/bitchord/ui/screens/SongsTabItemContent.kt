package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.isSameTrackAs
import com.music.bitchord.ui.components.ROW_DIVIDER_INSET
import com.music.bitchord.ui.components.SongRow

// List item content of the songs tab: one SongRow per song with remembered callbacks,
// followed by a divider for every row but the last.
internal class SongsTabItemContent(
    private val items: List<Song>,
    private val selectedIds: Set<String>,
    private val currentSong: Song?,
    private val isPlaying: Boolean,
    private val onSongMore: ((Song) -> Unit)?,
    private val onSongClick: (Song, Int) -> Unit,
    private val songs: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
    private val onSongSwipe: (Song) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The scope and index bits of `$changed` work the same way as in the grid item content: 0
     * means unknown, 2 or 16 means unchanged, 4 or 32 means changed.
     */
    @Suppress("NAME_SHADOWING")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, `$changed`: Int) {
        var `$dirty` = `$changed`
        sourceInformation(
            composer,
            "CN(it)214@10668L26:LazyDsl.kt#428nma"
        )
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$changed` or (if (composer.changed(scope)) 4 else 2)
        }
        if ((`$changed` and 0x30) == 0) {
            `$dirty` = `$dirty` or (if (composer.changed(index)) 32 else 16)
        }
        // The row is recomposed unless the masked bits mark every input as unchanged.
        if (composer.shouldExecute(
                (`$dirty` and 0x93) != 146,
                `$dirty` and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // This throws if the index is outside `items`, so the list's item count must match
            // this list.
            val song = items[index]
            composer.startReplaceGroup(1054646045)
            sourceInformation(
                composer,
                "CN(index,song)*552@25649L29,553@25714L25,555@25851L21,547@25374L517:LocalMusicScreen.kt#kqus16"
            )
            val selected = selectedIds.contains(song.videoId)
            val isCurrent = song.isSameTrackAs(currentSong)
            // A current song that is paused counts as current but not as active.
            val isActive =
                song.isSameTrackAs(currentSong) && isPlaying
            // Each branch opens its own replace group with a distinct key, so switching between
            // null and non-null keeps the slot table aligned.
            val onMore =
                if (onSongMore == null) {
                    composer.startReplaceGroup(1055025049)
                    composer.endReplaceGroup()
                    null
                } else {
                    composer.startReplaceGroup(1055025050)
                    sourceInformation(
                        composer,
                        "*554@25796L14"
                    )
                    // Copying the property into a local gives a non-null value that the remembered
                    // lambda can capture.
                    val onSongMore = onSongMore
                    sourceInformationMarkerStart(
                        composer,
                        -221079193,
                        "CC(remember):LocalMusicScreen.kt#9igjgp"
                    )
                    // The "more" lambda is rebuilt whenever the callback or the song changes.
                    val moreChanged =
                        composer.changed(onSongMore)
                    val moreInvalid =
                        moreChanged or composer.changed(song)
                    val rememberedMore = composer.rememberedValue()
                    val moreResult: () -> Unit
                    if (moreInvalid || rememberedMore === Composer.Empty) {
                        val value = { onSongMore(song) }
                        composer.updateRememberedValue(value)
                        moreResult = value
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        moreResult = rememberedMore as () -> Unit
                    }
                    sourceInformationMarkerEnd(
                        composer
                    )
                    composer.endReplaceGroup()
                    moreResult
                }
            sourceInformationMarkerStart(
                composer,
                2112238791,
                "CC(remember):LocalMusicScreen.kt#9igjgp"
            )
            val clickChanged =
                composer.changed(onSongClick)
            val clickInputsChanged =
                clickChanged or composer.changedInstance(songs)
            // An index whose bits are neither unchanged nor known is compared through the
            // composer. Bits already equal to 32 count as changed without a check.
            val indexBits = (`$dirty` and 0x70) xor 0x30
            var indexChanged =
                (indexBits > 32) && composer.changed(index)
            if (!indexChanged) {
                indexChanged = (`$dirty` and 0x30) == 32
            }
            val clickInvalid =
                clickInputsChanged or indexChanged
            val rememberedClick = composer.rememberedValue()
            val onClick: () -> Unit
            if (clickInvalid || rememberedClick === Composer.Empty) {
                val value =
                    { onSongClick(songs[index], index) }
                composer.updateRememberedValue(value)
                onClick = value
            } else {
                @Suppress("UNCHECKED_CAST")
                onClick = rememberedClick as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                2112240867,
                "CC(remember):LocalMusicScreen.kt#9igjgp"
            )
            val longPressChanged =
                composer.changed(onSongLongPress)
            val longPressInvalid =
                longPressChanged or composer.changed(song)
            val rememberedLongPress = composer.rememberedValue()
            val onLongPress: () -> Unit
            if (longPressInvalid || rememberedLongPress === Composer.Empty) {
                // The long-press lambda is rebuilt when either the song or the callback changes.
                val value = { onSongLongPress(song) }
                composer.updateRememberedValue(value)
                onLongPress = value
            } else {
                @Suppress("UNCHECKED_CAST")
                onLongPress = rememberedLongPress as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                2112245247,
                "CC(remember):LocalMusicScreen.kt#9igjgp"
            )
            val swipeChanged =
                composer.changed(onSongSwipe)
            val swipeInvalid =
                swipeChanged or composer.changed(song)
            val rememberedSwipe = composer.rememberedValue()
            val onSwipe: () -> Unit
            if (swipeInvalid || rememberedSwipe === Composer.Empty) {
                // The swipe lambda is rebuilt when either the song or the callback changes.
                val value = { onSongSwipe(song) }
                composer.updateRememberedValue(value)
                onSwipe = value
            } else {
                @Suppress("UNCHECKED_CAST")
                onSwipe = rememberedSwipe as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            // The nulls and 0L values leave those SongRow parameters at their defaults, as
            // selected by the 0x13c4 mask.
            SongRow(
                song,
                onClick,
                null,
                onLongPress,
                onMore,
                onSwipe,
                0L,
                null,
                0L,
                null,
                isCurrent,
                isActive,
                0L,
                selected,
                composer,
                0,
                0,
                0x13c4
            )
            // No divider goes under the last row. The check uses `songs.lastIndex`, not `items`,
            // so the two lists must be the same length for this to hold.
            if (index < songs.lastIndex) {
                composer.startReplaceGroup(1055187087)
                sourceInformation(
                    composer,
                    "561@26148L11,558@25959L257"
                )
                HorizontalDivider(
                    Modifier.padding(start = ROW_DIVIDER_INSET),
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                )
                composer.endReplaceGroup()
            } else {
                // The empty group keeps both branches at the same group depth.
                composer.startReplaceGroup(1055472504)
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previously composed row and divider are kept as they are.
            composer.skipToGroupEnd()
        }
    }
}
