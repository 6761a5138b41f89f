package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.music.bitchord.data.model.Song

/**
 * A single grid cell in the Artists grid: one [ArtistGridCard] per artist.
 */
internal class ArtistsGridItemContent(
    private val items: List<Map.Entry<String, List<Song>>>,
    private val onArtistClick: (artist: String, songs: List<Song>) -> Unit,
    private val onArtistLongPress: ((artist: String, songs: List<Song>) -> Unit)?
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items; the grid count must match items.size.
        val entry = items[index]
        val artist = entry.key
        val songs = entry.value
        // Zero when the artist's song list is empty; the card still renders.
        val songCount = songs.size
        // First non-null thumbnail among the artist's songs.
        val thumbnailUrl = songs.firstNotNullOfOrNull { it.thumbnailUrl }
        // Per-row action closures remembered on (callback, artist, songs)
        // so they stay equal across recompositions.
        val onClick = remember(onArtistClick, artist, songs) {
            // A new action instance is created only when one of the remember keys changes.
            ArtistsGridClick(onArtistClick, artist, songs)
        }
        // With no long-press callback the card receives null rather than a no-op action.
        val onLongPress = if (onArtistLongPress != null) {
            remember(onArtistLongPress, artist, songs) {
                ArtistsGridLongPress(onArtistLongPress, artist, songs)
            }
        } else {
            null
        }
        // thumbnailUrl is null when no song in the entry has one.
        ArtistGridCard(
            artist = artist,
            songCount = songCount,
            thumbnailUrl = thumbnailUrl,
            onClick = onClick,
            onLongPress = onLongPress
        )
    }
}
