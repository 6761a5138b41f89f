package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser

/** Typeahead completions for a partial query. */
suspend fun searchSuggestions(input: String): List<String> = InnertubeParser.parseSearchSuggestions(Innertube.searchSuggestions(input))
