/*
 * Holds the search rows of one result section under an optional title.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.SearchResult

internal data class SearchSection(val title: String?, val rows: List<SearchResult>)
