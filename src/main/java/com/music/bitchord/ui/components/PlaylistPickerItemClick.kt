/*
 * Binds one playlist to a pick callback as a no-argument click function that passes it.
 */
package com.music.bitchord.ui.components

import com.music.bitchord.data.model.UserPlaylist

internal class PlaylistPickerItemClick(
    private val onPick: (UserPlaylist) -> Unit,
    private val playlist: UserPlaylist,
) : Function0<Unit> {
    override fun invoke() {
        onPick(playlist)
    }
}
