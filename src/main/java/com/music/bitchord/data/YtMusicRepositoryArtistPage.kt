/*
 * Loads an artist page, swapping in the fully paged song list when the page links to one.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.ArtistPage

suspend fun artistPage(browseId: String): ArtistPage {
        val page = InnertubeParser.parseArtistPage(Innertube.browse(browseId))
        val more = page.moreSongsBrowseId ?: return page
        // A paging failure or an empty result keeps the page's original songs.
        val all = runCatching { YtMusicRepository.songsPaged(more) }.getOrNull()
        return if (all.isNullOrEmpty()) page else page.copy(songs = all)
    }
