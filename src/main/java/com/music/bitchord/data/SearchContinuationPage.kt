/*
 * Loads a later page of search results from a continuation token and deduplicates its rows.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.SearchFilter

suspend fun searchContinuation(token: String, filter: SearchFilter): YtMusicRepository.SearchPage {
  val resp = Innertube.searchContinuation(token)
  val page = InnertubeParser.parseSearchPage(resp, filter == SearchFilter.VIDEOS)
  // distinctBy keeps only the first row for each identityKey, and the returned continuation feeds
  // the next searchContinuation call.
  return YtMusicRepository.SearchPage(
    rows = page.rows.distinctBy { row -> YtMusicRepository.identityKey(row) },
    continuation = page.continuation,
  )
}
