/*
 * Builds lazy-list item content that renders a PlaylistRow for the playlist at each index.
 */
package com.music.bitchord.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.music.bitchord.data.model.UserPlaylist

/**
 * The click object is remembered per callback and playlist, so it is reused across recompositions.
 */
fun playlistPickerItemsContent(
    items: List<UserPlaylist>,
    onPick: (UserPlaylist) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val playlist = items[index]
    PlaylistRow(
        playlist = playlist,
        onClick = remember(onPick, playlist) { PlaylistPickerItemClick(onPick, playlist) },
    )
}
