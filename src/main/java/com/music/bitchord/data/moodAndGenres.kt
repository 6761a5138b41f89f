package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.MoodGenreSection

/** Browse Mood & Genres. */
suspend fun moodAndGenres(): List<MoodGenreSection> =
    InnertubeParser.parseMoodAndGenres(Innertube.browse("FEmusic_moods_and_genres"))
