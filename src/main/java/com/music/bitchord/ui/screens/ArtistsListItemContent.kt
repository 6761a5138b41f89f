/*
 * Renders one row of the Artists lazy list from a list of artist-to-songs entries, found by the
 * index the list passes in. The row takes the artist name, song count and first available
 * thumbnail from the entry, wraps the callbacks in remembered ArtistsListClick and
 * ArtistsListLongPress objects, then draws an ArtistRow followed by an inset divider. The key and
 * content-type mappers here index their own list the same way, so they match rows only when built
 * over this same list.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.bitchord.data.model.Song
import com.music.bitchord.ui.components.ROW_DIVIDER_INSET

/**
 * A single list row in the Artists list: an [ArtistRow] followed by a divider.
 */
internal class ArtistsListItemContent(
    private val items: List<Map.Entry<String, List<Song>>>,
    private val onArtistClick: (artist: String, songs: List<Song>) -> Unit,
    private val onArtistLongPress: ((artist: String, songs: List<Song>) -> Unit)?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        val entry = items[index]
        val artist = entry.key
        val songs = entry.value
        val songCount = songs.size
        // Null when no song has a thumbnail or the artist has no songs; thumbnails [null, "a",
        // "b"] give "a".
        val thumbnailUrl = songs.firstNotNullOfOrNull { it.thumbnailUrl }
        // Per-row action closures remembered on (callback, artist, songs)
        // so they stay equal across recompositions.
        val onClick = remember(onArtistClick, artist, songs) {
            ArtistsListClick(onArtistClick, artist, songs)
        }
        // With no long-press callback, nothing is remembered and the row gets null for
        // onLongPress.
        val onLongPress = if (onArtistLongPress != null) {
            remember(onArtistLongPress, artist, songs) {
                ArtistsListLongPress(onArtistLongPress, artist, songs)
            }
        } else {
            null
        }
        ArtistRow(
            artist = artist,
            songCount = songCount,
            thumbnailUrl = thumbnailUrl,
            onClick = onClick,
            onLongPress = onLongPress
        )
        // Divider inset from the start edge.
        HorizontalDivider(
            modifier = Modifier.padding(start = ROW_DIVIDER_INSET),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
