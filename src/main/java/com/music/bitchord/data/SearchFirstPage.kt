/*
 * Runs the first search request for a query with the filter's params, then deduplicates the parsed
 * rows.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.SearchFilter

suspend fun searchPage(query: String, filter: SearchFilter): YtMusicRepository.SearchPage {
  val resp = Innertube.search(query, filter.params)
  // The parser gets true only for SearchFilter.VIDEOS; every other filter passes false.
  val page = InnertubeParser.parseSearchPage(resp, filter == SearchFilter.VIDEOS)
  return YtMusicRepository.SearchPage(
    rows = page.rows.distinctBy { row -> YtMusicRepository.identityKey(row) },
    continuation = page.continuation,
  )
}
