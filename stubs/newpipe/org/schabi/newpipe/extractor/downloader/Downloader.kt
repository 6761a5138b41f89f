// Stand-in for the NewPipe Extractor library (not served by any registry): the downloader contract
// through which the app lends the extractor its HTTP client.
package org.schabi.newpipe.extractor.downloader

/** Sends the extractor's requests; the app implements it over its own HTTP client. */
abstract class Downloader {
    /** POSTs [body] (JSON) to [url] with [headers]; an HTTP error is returned, not thrown. */
    abstract fun post(url: String, headers: Map<String, String>, body: String): Response
}

/** An HTTP answer: its status code and body text. */
class Response(val responseCode: Int, val responseBody: String)
