package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser

/** A browseId's songs as a SongPage. */
    suspend fun browseSongs(browseId: String): YtMusicRepository.SongPage {
        val raw = Innertube.browse(browseId)
        // The same raw response feeds both the page and the ownership parse, so only one browse
        // request is made.
        val base = YtMusicRepository.pageOf(raw)
        // Playlist browse ids ("VL...") also get their ownership parsed from the response.
        return if (browseId.startsWith("VL")) {
            base.copy(owned = InnertubeParser.parsePlaylistOwned(raw))
        } else {
            // Non-playlist ids keep whatever ownership pageOf set.
            base
        }
    }
