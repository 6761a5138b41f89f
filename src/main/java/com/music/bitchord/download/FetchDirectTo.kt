/*
 * Streams a resolved source's url with its headers into the output, passing progress through with
 * a total that may be null.
 */
package com.music.bitchord.download

import com.music.bitchord.data.sources.SourceStream
import java.io.OutputStream

internal suspend fun fetchDirectTo(
    source: SourceStream,
    output: OutputStream,
    progress: (Long, Long?) -> Unit,
) {
    Downloader.fetchDirect(source.url, source.headers, output, progress)
}
