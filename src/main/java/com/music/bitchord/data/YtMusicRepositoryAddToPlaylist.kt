package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** Add tracks to one of your playlists. */
    suspend fun addToPlaylist(playlistId: String, videoIds: List<String>) =
        Innertube.addToPlaylist(playlistId, videoIds)
