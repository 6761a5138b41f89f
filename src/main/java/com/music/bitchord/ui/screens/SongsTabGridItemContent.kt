package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.isSameTrackAs

// Grid item content of the songs tab: one SongGridCard per song, with its click and
// long-press callbacks remembered per item.
internal class SongsTabGridItemContent(
    private val items: List<Song>,
    private val selectedIds: Set<String>,
    private val currentSong: Song?,
    private val onSongClick: (Song, Int) -> Unit,
    private val songs: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    /**
     * The scope and index parameters each use two bits of `$changed`: 0 means unknown, 2 or 16
     * means unchanged, 4 or 32 means changed.
     */
    @Suppress("NAME_SHADOWING")
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, `$changed`: Int) {
        var `$dirty` = `$changed`
        sourceInformation(
            composer,
            "CN(it)576@25926L26:LazyGridDsl.kt#7791vq"
        )
        // When the caller left the scope bits at 0, the composer compares the scope itself and
        // records the result in `$dirty`.
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$changed` or (if (composer.changed(scope)) 4 else 2)
        }
        // The index bits are settled the same way. For example, a changed index sets 32, which is
        // 0x20 in the 0x30 mask.
        if ((`$changed` and 0x30) == 0) {
            `$dirty` = `$dirty` or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked bits show the inputs as unchanged. Otherwise
        // the whole item is recomposed.
        if (composer.shouldExecute(
                (`$dirty` and 0x93) != 146,
                `$dirty` and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1942245546,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:576)"
                )
            }
            // This throws if the index is outside `items`, so the grid's item count must match
            // this list.
            val song = items[index]
            composer.startReplaceGroup(-1666724650)
            sourceInformation(
                composer,
                "CN(index,song)*528@24719L29,529@24784L25,524@24517L311:LocalMusicScreen.kt#kqus16"
            )
            val selected = selectedIds.contains(song.videoId)
            val isCurrent = song.isSameTrackAs(currentSong)
            sourceInformationMarkerStart(
                composer,
                361882867,
                "CC(remember):LocalMusicScreen.kt#9igjgp"
            )
            // The click lambda is rebuilt when the callback, the `songs` instance or the index
            // changes. Otherwise the stored lambda is reused.
            val clickChanged = composer.changed(onSongClick)
            val clickInputsChanged =
                clickChanged or composer.changedInstance(songs)
            // If the index bits are not already known as unchanged or changed, this asks the
            // composer. For example, `$dirty` with 0x20 gives 0x10 after the xor, which is not
            // above 32. The next check then reads it as changed.
            val indexBits = (`$dirty` and 0x70) xor 0x30
            var indexChanged =
                (indexBits > 32) && composer.changed(index)
            if (!indexChanged) {
                indexChanged = (`$dirty` and 0x30) == 32
            }
            val clickInvalid = clickInputsChanged or indexChanged
            val rememberedClick = composer.rememberedValue()
            val action: () -> Unit
            // `Composer.Empty` marks the first composition of this slot, when nothing has been
            // stored yet.
            if (clickInvalid || rememberedClick === Composer.Empty) {
                val value =
                    { onSongClick(songs[index], index) }
                composer.updateRememberedValue(value)
                action = value
            } else {
                @Suppress("UNCHECKED_CAST")
                action = rememberedClick as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                361884943,
                "CC(remember):LocalMusicScreen.kt#9igjgp"
            )
            // The long-press lambda captures `song` itself, so it is rebuilt whenever that song
            // changes.
            val longPressChanged =
                composer.changed(onSongLongPress)
            val longPressInvalid =
                longPressChanged or composer.changed(song)
            val rememberedLongPress = composer.rememberedValue()
            val onLongPress: () -> Unit
            if (longPressInvalid || rememberedLongPress === Composer.Empty) {
                val value =
                    { onSongLongPress(song) }
                composer.updateRememberedValue(value)
                onLongPress = value
            } else {
                @Suppress("UNCHECKED_CAST")
                onLongPress = rememberedLongPress as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            // The trailing 0 and 32 are the changed and default masks for SongGridCard's
            // parameters.
            SongGridCard(song, selected, isCurrent, action, onLongPress, null, composer, 0, 32)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previously composed card is kept as it is.
            composer.skipToGroupEnd()
        }
    }
}
