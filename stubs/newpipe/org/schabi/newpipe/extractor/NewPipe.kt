// Stand-in for the NewPipe Extractor library (not served by any registry): the entry points the app
// uses. NewPipe.init takes the app's downloader; ServiceList.YouTube hands out stream extractors that
// ask the InnerTube player endpoint through that downloader.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.stream.StreamExtractor

/** Holds the downloader every extractor sends its requests through. */
object NewPipe {
    @Volatile
    private var downloader: Downloader? = null

    fun init(downloader: Downloader) {
        this.downloader = downloader
    }

    /**
     * Throws when init was not called; NewPipe's own getDownloader returns null in that case
     * instead.
     */
    fun getDownloader(): Downloader = checkNotNull(downloader) { "NewPipe.init was not called" }
}

/** The streaming services the extractor knows; the app uses only YouTube. */
object ServiceList {
    val YouTube = YoutubeService()
}

class YoutubeService internal constructor() {
    /** An extractor for the watch page [url] (`https://www.youtube.com/watch?v=ID`); [StreamExtractor.fetchPage] loads it. */
    fun getStreamExtractor(url: String): StreamExtractor {
        val videoId = url.substringAfter("v=", "").substringBefore('&')
        if (videoId.isBlank()) throw ExtractionException("Not a watch URL: $url")
        return StreamExtractor(videoId)
    }
}

/** The container of an extracted stream; [name] is the constant's name, [mimeType] its mime. */
enum class MediaFormat(val mimeType: String) {
    M4A("audio/mp4"),
    WEBMA("audio/webm"),
    WEBMA_OPUS("audio/webm");

    companion object {
        /** The format a player `mimeType` such as `audio/webm; codecs="opus"` names, or null. */
        fun fromPlayerMime(mime: String): MediaFormat? = when {
            mime.startsWith("audio/mp4") -> M4A
            mime.startsWith("audio/webm") && "opus" in mime -> WEBMA_OPUS
            mime.startsWith("audio/webm") -> WEBMA
            else -> null
        }
    }
}

/** Extraction failed: the page could not be fetched or the video is not playable. */
open class ExtractionException(message: String) : Exception(message)
