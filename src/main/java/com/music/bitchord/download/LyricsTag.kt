package com.music.bitchord.download

import com.music.bitchord.data.lyrics.LyricsRepository
import com.music.bitchord.data.lyrics.toLrc
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings

/** The lyrics a download carries. */
object LyricsTag {
    /** Lyrics as a file's lyrics tag holds them: LRC when synced, plain text otherwise; [text] is null when none were found. */
    data class Embeddable(val text: String?)

    /** Looks [track]'s lyrics up with the user's lyrics settings. */
    suspend fun forTrack(track: Song): Embeddable = Embeddable(
        LyricsRepository.lyrics(
            track.videoId, track.title, track.artist, durationMsOf(track.durationText), track.albumName,
            AppSettings.lyricsSources.value, AppSettings.lyricsSourceOrder.value, AppSettings.prioritizeSyllableSync.value,
        )?.lines?.toLrc(),
    )

    /** "3:04" or "1:02:03" in milliseconds; 0 when unknown. */
    internal fun durationMsOf(text: String?): Long =
        text?.split(':')?.fold(0L) { total, part -> total * 60 + (part.trim().toLongOrNull() ?: return 0L) }?.times(1000) ?: 0L
}
