package com.music.bitchord.download

import com.music.bitchord.data.Http
import com.music.bitchord.data.innertube.DownloadStream
import com.music.bitchord.data.innertube.StreamResolver
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/** A server refused a download with [code]. */
class HttpStatusException(val code: Int) : IOException("The server answered $code")

/** Byte transfers of downloads, through the app's HTTP client. */
internal object Downloader {
    /** Copies [url] into [output]; [progress] gets the bytes so far and the total when the server names it. */
    suspend fun fetchDirect(url: String, headers: Map<String, String>, output: OutputStream, progress: (Long, Long?) -> Unit) =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
            Http.okHttp.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw HttpStatusException(response.code)
                val total = response.body!!.contentLength().takeIf { it >= 0 }
                val input = response.body!!.byteStream()
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    progress(done, total)
                }
            }
        }

    /**
     * Copies a YouTube [stream] into [output]. A URL that has expired or is refused (403) before any
     * byte arrived is minted again once for [videoId] under the same [maxKbps] ceiling.
     */
    suspend fun fetch(videoId: String, stream: StreamResolver.Stream, maxKbps: Int, output: OutputStream, progress: (Long, Long?) -> Unit) {
        try {
            fetchDirect(stream.url, emptyMap(), output, progress)
        } catch (refused: HttpStatusException) {
            if (refused.code != 403) throw refused
            val fresh = coroutineScope { DownloadStream(videoId, maxKbps).invoke(this) }
            fetchDirect(fresh.url, emptyMap(), output, progress)
        }
    }
}
