/*
 * Dismisses a song's download failure, by video id, when the enclosing disposable effect leaves
 * composition.
 */
package com.music.bitchord.ui.components

import androidx.compose.runtime.DisposableEffectResult

import com.music.bitchord.data.model.Song
import com.music.bitchord.download.Downloads

class SongDownloadDisposer(
    private val song: Song,
) : DisposableEffectResult {
    override fun dispose() {
        Downloads.dismissFailure(song.videoId)
    }
}
