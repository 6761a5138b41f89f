package com.music.bitchord.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's own names for the glyphs it draws, so a glyph can be swapped in one place. */
object BitChordIcons {
    /** The note shown where a lyric line is instrumental. */
    val musicNote: ImageVector get() = Icons.Rounded.MusicNote
}
