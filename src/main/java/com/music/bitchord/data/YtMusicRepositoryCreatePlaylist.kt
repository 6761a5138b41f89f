/*
 * Creates a playlist with a title, privacy and starting videos via Innertube, returning its string
 * result.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.PlaylistPrivacy

internal suspend fun createPlaylistCall(
    title: String,
    privacy: PlaylistPrivacy,
    videoIds: List<String>,
): String = Innertube.createPlaylist(title, privacy, videoIds = videoIds)
